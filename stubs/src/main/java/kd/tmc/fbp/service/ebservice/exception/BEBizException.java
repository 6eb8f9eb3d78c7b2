package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Treasury base library stand-in: a bank-enterprise business error, its message formatted with the
 * arguments.
 */
public class BEBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public BEBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
