package kd.tmc.fbp.service.ebservice.request;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

/** Treasury base library stand-in: builds the gateway request of one service call. */
public interface IEBRequestBuilder {
    EBRequest buildRequest();
}
