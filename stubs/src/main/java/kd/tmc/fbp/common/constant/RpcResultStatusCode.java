package kd.tmc.fbp.common.constant;

/** Treasury base library stand-in: the status of a service call's result. */
public enum RpcResultStatusCode {
    SUCCESS,
    ERROR
}
