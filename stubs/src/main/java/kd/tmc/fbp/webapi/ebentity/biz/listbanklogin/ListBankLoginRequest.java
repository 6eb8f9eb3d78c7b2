package kd.tmc.fbp.webapi.ebentity.biz.listbanklogin;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for the bank logins. */
public class ListBankLoginRequest extends EBRequest<ListBankLoginRequestBody> {
}
