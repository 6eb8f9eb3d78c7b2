package kd.bos.entity.validate;

/** Host platform stand-in: how grave an operation message is. */
public enum ErrorLevel {
    Warning, Error, FatalError
}
