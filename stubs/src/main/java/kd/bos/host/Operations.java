package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * Host stand-in: runs an operation as a click would. Looks up the operation in the entity's
 * metadata, loads the records (or takes those given), runs the validators and keeps the records
 * they rejected out, then in one transaction runs the op service's beforeProcess and process,
 * applies the built-in effect of the operation type, lists the saved ids, runs afterProcess;
 * finally onReturnOperation, and drops the ids that got an error from the saved ones.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, Object[] data, OperateOption option) {
        MainEntityType type = Metadata.get(entity);
        Operation operation = type.getOperations().get(opKey);
        if (operation == null) {
            throw new IllegalArgumentException("Entity " + entity + " has no operation " + opKey);
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<DynamicObject> objects = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Object item : data) {
            if (item instanceof DynamicObject) {
                objects.add((DynamicObject) item);
            } else {
                ids.add(item);
            }
        }
        objects.addAll(Data.load(type, ids));
        ExtendedDataEntity[] entities = new ExtendedDataEntity[objects.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(objects.get(i), i);
        }
        Set<Object> rejected = new LinkedHashSet<>();
        for (String validatorClass : operation.validators) {
            AbstractValidator validator = (AbstractValidator) newInstance(validatorClass);
            validator.setEntityKey(entity);
            validator.setOperateKey(opKey);
            validator.setOption(opOption);
            ExtendedDataEntity[] left = Arrays.stream(entities)
                    .filter(e -> !rejected.contains(e.getDataEntity().getPkValue())).toArray(ExtendedDataEntity[]::new);
            if (left.length == 0) {
                break;
            }
            validator.setDataEntities(left);
            try {
                validator.validate();
            } catch (RuntimeException e) {
                return failed(result, e, entity);
            }
            for (OperateErrorInfo error : validator.getErrors()) {
                result.getValidateResult().getAllErrorInfo().add(error);
                if (error.getLevel() != ErrorLevel.Warning) {
                    rejected.add(error.getPkValue());
                }
            }
        }
        List<ExtendedDataEntity> passed = new ArrayList<>();
        for (ExtendedDataEntity e : entities) {
            if (!rejected.contains(e.getDataEntity().getPkValue())) {
                passed.add(e);
            }
        }
        if (!rejected.isEmpty()) {
            result.setSuccess(false);
        }
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        AbstractTmcBizOppService service = operation.service == null ? null
                : (AbstractTmcBizOppService) newInstance(operation.service);
        List<Object> hostIds = result.getSuccessPkIds();
        boolean rollback = true;
        Database.begin();
        try {
            if (service != null) {
                service.init(result, opOption, opKey);
                service.beforeProcess(passed);
                service.process(dataEntities);
            }
            applyEffect(type, operation.type, dataEntities);
            if (result.getSuccessPkIds() == hostIds && hostIds.isEmpty()) {
                // unless the op service listed its own, the records it processed are the saved ones
                Arrays.stream(dataEntities).map(DynamicObject::getPkValue).forEach(hostIds::add);
            }
            if (service != null) {
                service.afterProcess(dataEntities);
                service.beforeCommit(dataEntities);
            }
            rollback = false;
        } catch (RuntimeException e) {
            return failed(result, e, entity);
        } finally {
            Database.end(rollback);
        }
        if (service != null) {
            service.onReturnOperation(result);
        }
        // a record with an error is not saved
        Set<String> failed = result.getAllErrorInfo().stream().filter(e -> e.getLevel() != ErrorLevel.Warning)
                .map(e -> String.valueOf(e.getPkValue())).collect(Collectors.toSet());
        result.getSuccessPkIds().removeIf(id -> failed.contains(String.valueOf(id)));
        return result;
    }

    /** A validator or the op service threw: the operation fails with that message. */
    private static OperationResult failed(OperationResult result, RuntimeException e, String entity) {
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        result.addErrorInfo(new OperateErrorInfo(String.valueOf(e.getMessage()), ErrorLevel.Error, null, entity));
        return result;
    }

    private static void applyEffect(MainEntityType type, String opType, DynamicObject[] dataEntities) {
        switch (opType) {
            case "save":
                Data.save(dataEntities);
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : dataEntities) {
                    ids.add(obj.getPkValue());
                }
                Data.delete(type, ids);
                break;
            case "submit":
                setStatus(dataEntities, "B", null);
                break;
            case "unsubmit":
                setStatus(dataEntities, "A", null);
                break;
            case "audit":
                setStatus(dataEntities, "C", new Date());
                break;
            case "unaudit":
                setStatus(dataEntities, "A", null);
                break;
            case "enable":
                for (DynamicObject obj : dataEntities) {
                    obj.set("enable", "1");
                }
                Data.save(dataEntities);
                break;
            default:
                break;
        }
    }

    private static void setStatus(DynamicObject[] dataEntities, String status, Date auditDate) {
        for (DynamicObject obj : dataEntities) {
            obj.set("billstatus", status);
            if (obj.containsProperty("auditor")) {
                obj.set("auditor", auditDate == null ? null : RequestContext.get().getCurrUserId());
            }
            if (obj.containsProperty("auditdate")) {
                obj.set("auditdate", auditDate);
            }
        }
        Data.save(dataEntities);
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
