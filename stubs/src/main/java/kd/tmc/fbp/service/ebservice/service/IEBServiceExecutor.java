package kd.tmc.fbp.service.ebservice.service;

/** Treasury base library stand-in: runs a gateway call and returns its outcome. */
public interface IEBServiceExecutor {
    <R> R execute(IEBService<R> service);
}
