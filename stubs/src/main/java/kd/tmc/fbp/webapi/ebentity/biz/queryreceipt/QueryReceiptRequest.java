package kd.tmc.fbp.webapi.ebentity.biz.queryreceipt;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for an account's receipts. */
public class QueryReceiptRequest extends EBRequest<QueryReceiptRequestBody> {
}
