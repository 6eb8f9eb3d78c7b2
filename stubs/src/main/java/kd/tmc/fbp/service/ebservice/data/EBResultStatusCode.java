package kd.tmc.fbp.service.ebservice.data;

/**
 * Treasury base library stand-in: how a gateway call ended: done, refused or failed at the bank,
 * or undone before the request left.
 */
public enum EBResultStatusCode {
    SUCCESS,
    ERROR,
    ROLLBACK
}
