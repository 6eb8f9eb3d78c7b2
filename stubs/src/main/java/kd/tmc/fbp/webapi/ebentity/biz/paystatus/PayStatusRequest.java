package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request changing payment statuses. */
public class PayStatusRequest extends EBRequest<PayStatusBody> {
}
