package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for account reconciliation statuses. */
public class QueryBalanceReconciliationRequest extends EBRequest<QueryBalanceReconciliationRequestBody> {
}
