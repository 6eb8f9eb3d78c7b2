package kd.tmc.fbp.webapi.ebentity.biz.balance;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for balances of several accounts. */
public class BatchBalanceRequest extends EBRequest<BatchBalanceRequestBody> {
}
