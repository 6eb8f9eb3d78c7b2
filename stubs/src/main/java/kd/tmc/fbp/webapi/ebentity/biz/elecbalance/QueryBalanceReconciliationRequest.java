package kd.tmc.fbp.webapi.ebentity.biz.elecbalance;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for balance reconciliation statements. */
public class QueryBalanceReconciliationRequest extends EBRequest<QueryBalanceReconciliationRequestBody> {
}
