package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Treasury base library stand-in: a gateway business error raised while handling an answer, its message formatted with the
 * arguments.
 */
public class EBBizNCException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EBBizNCException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
