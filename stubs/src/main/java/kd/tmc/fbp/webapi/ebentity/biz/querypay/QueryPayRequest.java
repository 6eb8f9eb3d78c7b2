package kd.tmc.fbp.webapi.ebentity.biz.querypay;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for a pay batch's results. */
public class QueryPayRequest extends EBRequest<QueryPayRequestBody> {
}
