package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

/** Treasury base library stand-in: makes error codes. */
public class ErrorCodeUtils {
    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
