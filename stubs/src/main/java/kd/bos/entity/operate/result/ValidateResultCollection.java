package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Host platform stand-in: the messages the validators of an operation gave. */
public class ValidateResultCollection {
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public String getMessage() {
        return errors.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
