package kd.tmc.fbp.webapi.ebentity.biz.statement;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: the gateway request for an account's statements. */
public class ElecStatementRequest extends EBRequest<ElecStatementRequestBody> {
}
