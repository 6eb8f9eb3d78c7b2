package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * Treasury base library stand-in: one kind of gateway call, run by an {@link IEBServiceExecutor}:
 * validate, beforeRequest, build the request, then handleResultBody with the answer's body, or
 * handleEBException when the bank refused it, or rollback when it could not be sent; the outcome
 * is getEBResult().
 */
public interface IEBService<R> {
    boolean validate();

    void beforeRequest();

    IEBRequestBuilder getRequestBuilder();

    /** The answer's body as JSON. */
    void handleResultBody(String resultBody);

    void handleEBException(String resultBody, String errMsg, Exception e);

    void rollback(String errMsg, Exception e);

    BankLogInfo getBankLogInfo();

    R getEBResult();
}
