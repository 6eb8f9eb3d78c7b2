package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for account balance statements. */
public class BalanceStatementRequest extends EBRequest<BalanceStatementRequestBody> {
}
