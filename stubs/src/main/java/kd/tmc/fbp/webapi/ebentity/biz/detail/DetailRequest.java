package kd.tmc.fbp.webapi.ebentity.biz.detail;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for an account's transaction details. */
public class DetailRequest extends EBRequest<DetailRequestBody> {
}
