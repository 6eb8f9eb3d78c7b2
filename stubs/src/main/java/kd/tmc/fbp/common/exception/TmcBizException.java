package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** Treasury base library stand-in: a business error of the treasury suite. */
public class TmcBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
