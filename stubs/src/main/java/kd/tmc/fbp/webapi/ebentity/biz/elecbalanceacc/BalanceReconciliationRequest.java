package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request submitting account reconciliations. */
public class BalanceReconciliationRequest extends EBRequest<BalanceReconciliationRequestBody> {
}
