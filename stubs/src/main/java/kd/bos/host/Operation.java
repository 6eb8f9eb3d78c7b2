package kd.bos.host;

import java.util.List;

/**
 * Host stand-in: an operation of an entity as its metadata line lists it: key, built-in type
 * (save, delete, submit, unsubmit, audit, unaudit or donothing), the op service class and the
 * validator classes.
 */
public class Operation implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public final String key;
    public final String type;
    public final String service;
    public final List<String> validators;

    public Operation(String key, String type, String service, List<String> validators) {
        this.key = key;
        this.type = type;
        this.service = service;
        this.validators = validators;
    }
}
