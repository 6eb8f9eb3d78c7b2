package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Treasury base library stand-in: an error of the gateway service, its message formatted with the
 * arguments.
 */
public class EBBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EBBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
