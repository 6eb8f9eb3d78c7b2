package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

/** Treasury base library stand-in: the error codes of the treasury suite. */
public class TmcErrorCode {
    /** Any error; its message is the first argument. */
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");
}
