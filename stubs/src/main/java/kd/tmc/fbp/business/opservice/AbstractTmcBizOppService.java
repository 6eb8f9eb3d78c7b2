package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * Treasury base library stand-in: the op service of an operation. The host sets the result,
 * option and variables, then calls beforeProcess, process and afterProcess in the operation's
 * transaction, and onReturnOperation with the result.
 */
public abstract class AbstractTmcBizOppService {
    protected OperationResult operationResult;
    protected Map<String, String> operationVariable;
    private OperateOption option;
    private String operateKey;

    public void init(OperationResult operationResult, OperateOption option, String operateKey) {
        this.operationResult = operationResult;
        this.option = option;
        this.operationVariable = option.getVariables();
        this.operateKey = operateKey;
    }

    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    /** Called last in the operation's transaction, before it commits. */
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult operationResult) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
