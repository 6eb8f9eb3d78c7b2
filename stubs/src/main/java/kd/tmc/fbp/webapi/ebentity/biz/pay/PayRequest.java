package kd.tmc.fbp.webapi.ebentity.biz.pay;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request paying a batch. */
public class PayRequest extends EBRequest<PayBody> {
}
