package kd.tmc.fbp.webapi.ebentity.biz.elecbalance;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request with a balance reconciliation result. */
public class BalanceReconciliationRequest extends EBRequest<BalanceReconciliationRequestBody> {
}
