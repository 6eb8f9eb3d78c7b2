package kd.tmc.fbp.webapi.ebentity.biz.syncaccount;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request registering or removing bank accounts. */
public class SyncAccountRequest extends EBRequest<SyncAccountBody> {
}
