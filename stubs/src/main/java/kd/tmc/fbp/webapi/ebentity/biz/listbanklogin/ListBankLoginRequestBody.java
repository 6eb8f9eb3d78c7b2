package kd.tmc.fbp.webapi.ebentity.biz.listbanklogin;

/**
 * Treasury base library stand-in: body of the gateway's login list request (it carries nothing).
 */
public class ListBankLoginRequestBody {
}
