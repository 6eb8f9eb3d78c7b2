/*
 * Runs the workbench save path for a batch of selected business records and merges the outcome
 * into the caller's OperationResult. Ids are first checked against transaction locks, and the
 * whole call fails if every one is locked. The remaining ids then take a batch mutex under the key
 * "batchWork_bench". Ids that are locked or not granted are reported as errors. The rest are
 * turned into target bills grouped by entity, and each group is saved. Granted mutexes are
 * released in a finally block, so they are freed even if building or saving the bills throws.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.WorkBenchHelper;
import kd.tmc.bei.business.service.factory.IWorkBenchService;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Description: 工作台路径实现类
 */
public class WorkBenchServiceImpl implements IWorkBenchService {
    private static final Log LOGGER = LogFactory.getLog(WorkBenchServiceImpl.class);

    /**
     * Holder class for the lazily created singleton: the JVM builds the instance the first time
     * getInstance touches this class, with no explicit synchronization.
     */
    static final class Singleton{
        private static WorkBenchServiceImpl instance = new WorkBenchServiceImpl();
    }

    public static WorkBenchServiceImpl getInstance() {
        return Singleton.instance;
    }

    /**
     * Returns true when the merged result is not successful, so the return value means "had
     * errors" rather than "succeeded". A null or empty selectedPks array returns false without
     * touching result.
     */
    @Override
    public boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option, String target, String way) {
        boolean errorFlag = false;
        List<String> businessIds = new ArrayList<>(selectedPks == null ? 0 : selectedPks.length);
        if (selectedPks != null && selectedPks.length != 0) {
            for (Object selectedPk : selectedPks){
                businessIds.add(String.valueOf(selectedPk));
            }
            //事务校验可推单
            List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIds);
            // Throws only when every selected id is transaction-locked. For example, with 3 ids
            // all locked the call throws; with 2 of 3 locked it goes on, and the 2 locked ids are
            // reported one by one below.
            if (businessIds.size() == lockBusinessIds.size()) {
                LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", lockBusinessIds.toString());
                throw new KDBizException(ResManager.loadKDString("该批次业务单据已经在匹配入账处理中，请稍后重试。", "AutoMatchServiceImpl_1",
                        "tmc-bei-business", new Object[0]));
            }
            // The mutex is keyed by entity plus "batchWork_bench", so two workbench runs on the
            // same records cannot overlap; requestIds holds only the ids actually granted.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(businessIds, entity, "batchWork_bench");
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> requestIds = MutexServiceHelper.getRequestResultList(businessIds,errors,request);
            List<Object> availablePks = new ArrayList<>(8) ;
            List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(8);
            try {
                for (Object selectedPk : selectedPks){
                    // An id is skipped if it is either transaction-locked or missing from the
                    // granted list. For example, ids A, B and C, with A tx-locked and B refused by
                    // the mutex, leave only C available and add two error entries.
                    if (lockBusinessIds.contains(selectedPk.toString()) || !requestIds.contains(selectedPk.toString())){
                        LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", selectedPk.toString());
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setPkValue(selectedPk.toString());
                        operateErrorInfo.setMessage(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。", "AutoMatchServiceImpl_2",
                                "tmc-bei-business", new Object[0]));
                        operateErrorInfoList.add(operateErrorInfo);
                        continue;
                    }
                    availablePks.add(selectedPk);
                }
                // Sets the skipped ids' errors on the result before any save runs, and only when
                // at least one id was skipped.
                if (operateErrorInfoList.size() != 0) {
                    result.setAllErrorInfo(operateErrorInfoList);
                }
                if (availablePks.size() > 0) {
                    // Builds the target bills from the available source ids according to way and
                    // target, keyed by target entity number; one source selection can produce
                    // bills for several entities.
                    Map<String, DynamicObject[]> businessBills = WorkBenchHelper.getTargetBillByWay(availablePks.toArray(), entity, way, target, false, result);
                    for (Map.Entry<String, DynamicObject[]> entry : businessBills.entrySet()) {
                        if (EmptyUtil.isEmpty(entry.getValue())) {
                            continue;
                        }
                        // Each entity's bills are saved in their own operation, so a failure in
                        // one entity does not stop the others from being saved.
                        OperationResult operationResult = OperateServiceHelper.execOperate("save", entry.getKey(), entry.getValue(), option);
                        List<Object> succIdList = new ArrayList<>(10);
                        if (operationResult.isSuccess()) {
                            succIdList.addAll(operationResult.getSuccessPkIds());
                        } else {
                            result.getAllErrorInfo().addAll(operationResult.getAllErrorInfo());
                        }
                        // Each target entity's saved ids are added, so after the loop they hold
                        // the saved ids of every entity.
                        result.getSuccessPkIds().addAll(succIdList);
                    }
                }
            } finally {
                // Releases only the ids this call was granted, never those held by another run.
                if (requestIds.size() > 0){
                    MutexServiceHelper.batchRelease(requestIds, entity, "batchWork_bench");
                }
            }
            // Failures from the save step and from lock skips both make result unsuccessful, which
            // sets the returned flag.
            if (!result.isSuccess()) {
                errorFlag = true;
            }
        }
        return errorFlag;
    }
}
