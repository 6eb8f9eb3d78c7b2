/*
 * Deletes bank bills generated from given payment or receipt bills and reports one RollbackResult
 * per source bill id. Bank bills are loaded by source id, or by last source id for a repayment,
 * excluding bills with isbitback "1" and status F. Each source id first gets SUCCESS if such a
 * bill exists, otherwise ROLLBACK. Bills are grouped by company, and each company's parameters
 * decide which bill statuses may be deleted. Each eligible bill still in pay state OP is deleted
 * in one new transaction, switching its source's result to ROLLBACK or ERROR. A lazily created
 * singleton is shared by callers.
 */
package kd.tmc.bei.business.ebservice.service.others;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BeiParameterHelper;
import kd.tmc.fbp.service.ebservice.bean.RollbackResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

import org.apache.commons.lang3.tuple.Pair;

public class BankAgentBillRollbackService {

    private static Log logger = LogFactory.getLog(BankAgentBillRollbackService.class);

    private static BankAgentBillRollbackService instance;

    private BankAgentBillRollbackService() {
    }

    public static BankAgentBillRollbackService getInstance() {
        // Locking the class around the null check keeps concurrent first calls from creating two
        // instances.
        synchronized (BankAgentBillRollbackService.class) {
            if (instance == null) {
                instance = new BankAgentBillRollbackService();
            }
        }
        return instance;
    }

    /**
     * 删除付款单、收款单生成的银行单
     */
    public List<RollbackResult> bankBillRollback(String entityName, List<Long> payBillIdList, boolean isRepay) {
        // The pay-state field is named bankpaystate only for bei_bankpaybill; every other entity
        // uses paystate.
        String payStatusProp = "bei_bankpaybill".equals(entityName)?"bankpaystate":"paystate";
        // For a repayment, bank bills are matched on lastsourcebillid instead of sourcebillid.
        String sourceBillIdProp = isRepay?"lastsourcebillid":"sourcebillid";
        //1.找出payBillIdList是否有同时生成银行单的，找出需要删除的银行单
        DynamicObject[] targetBillArr = BusinessDataServiceHelper.load(entityName, String.join(",",
                        "sourcebillid",
                        "company",
                        "billstatus",
                        "lastsourcebillid",
                        payStatusProp),
                new QFilter[] {
                        new QFilter(sourceBillIdProp, "in", payBillIdList.toArray()),
                        new QFilter("isbitback", "=", "0"),
                        new QFilter("billstatus", "!=", "F")});
        List<RollbackResult> resultList = payBillIdList.stream().map(payBillId->{
            // Matching uses equals, so the loaded field value must be a Long equal to the id.
            boolean existsBankBill = Arrays.stream(targetBillArr).anyMatch(bankBill->bankBill.get(sourceBillIdProp).equals(payBillId));
            RollbackResult rollbackResult = new RollbackResult();
            rollbackResult.setPayBillId(payBillId);
            // SUCCESS stays for a bill that exists but is not deletable; for example, ids 1 and 2,
            // with only bill 1 having a bank bill in a non-deletable status, give 1 SUCCESS and 2
            // ROLLBACK.
            rollbackResult.setStatusCode(existsBankBill?EBResultStatusCode.SUCCESS:EBResultStatusCode.ROLLBACK);
            return rollbackResult;
        }).collect(Collectors.toList());
        // With no bank bills, every source id is reported as ROLLBACK and no organization
        // parameters are read.
        if (targetBillArr.length == 0){
            return resultList;
        }
        //2.按组织找出可删除状态的银行单
        Map<Object, List<DynamicObject>> bankBillOrgMap = Arrays.stream(targetBillArr).collect(Collectors.groupingBy(bankBill -> bankBill.getDynamicObject(
                "company").getPkValue()));
        List<Pair<Object, Object>> deletableBills = new ArrayList<>();
        for (Map.Entry<Object, List<DynamicObject>> entry : bankBillOrgMap.entrySet()) {
            //关联组织id
            Object orgId = entry.getKey();
            List<String> deletableStatuses = new ArrayList<>();
            // Organization ids are cast to Long, so company primary keys must be Long values.
            boolean isBankBillAudit = BeiParameterHelper.getAppBoolParameter((Long) orgId, "bei002");
            boolean isNeedCommitBe = BeiParameterHelper.isBizBillCommitBe((Long) orgId);
            // Deletable statuses: with no commit to the bank, SAVE if bank bills need audit
            // (bei002) and SUBMIT otherwise; with commit, both SUBMIT and AUDIT.
            if (!isNeedCommitBe) {
                if (isBankBillAudit) {
                    deletableStatuses.add(BillStatusEnum.SAVE.getValue());
                }
                else {
                    deletableStatuses.add(BillStatusEnum.SUBMIT.getValue());
                }
            }
            else {
                deletableStatuses.addAll(Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));
            }
            // A bill qualifies only in a deletable status and with pay state "OP"; each pair keeps
            // the bank bill id and its source id for updating results.
            deletableBills.addAll(entry.getValue().stream().filter(bankBill->deletableStatuses.contains(bankBill.getString(
                    "billstatus")) && bankBill.getString(payStatusProp).equals("OP")).map(bankBill->Pair.of(bankBill.getPkValue(), bankBill.get(sourceBillIdProp))).collect(Collectors.toList()));
        }

        if (deletableBills.size() > 0) {
            // A new transaction lets these deletions commit or roll back independently of any
            // caller transaction.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (Pair<Object, Object> pair : deletableBills) {
                        Object id = pair.getLeft();
                        Object sourceId = pair.getRight();
                        // 根据id和付款处理情况进行过滤
                        QFilter idFilter = new QFilter("id", "=", id);
                        // Deletion re-checks OP, so a bill whose pay state changed since loading
                        // is not deleted, the count is 0 and its source gets ERROR.
                        QFilter payStateFilter = new QFilter(payStatusProp, "=", BeBillStatusEnum.OP.getValue());
                        boolean deleteSuccess = DeleteServiceHelper.delete(entityName, new QFilter[]{idFilter, payStateFilter}) > 0;
                        // Every result with this source id is updated; when one source has several
                        // bank bills, the last deletion's outcome wins.
                        for (RollbackResult result : resultList) {
                            if (result.getPayBillId().equals(sourceId)){
                                if (deleteSuccess) {
                                    result.setStatusCode(EBResultStatusCode.ROLLBACK);
                                } else {
                                    result.setStatusCode(EBResultStatusCode.ERROR);
                                    result.setErrMsg(ResManager.loadKDString("银行单据删除失败。", "BankAgentBillRollbackService_0", "tmc-bei-business",
                                            new Object[0]));
                                }
                            }
                        }
                    }
                }catch (Exception ex){
                    // One failure rolls back the whole transaction, so every deletable bill's
                    // source is marked ERROR with the stack trace, including deletions that had
                    // already succeeded.
                    txHandle.markRollback();
                    logger.error(ex);
                    for (Pair<Object, Object> deletableBill : deletableBills) {
                        Object payBillId = deletableBill.getRight();
                        for (RollbackResult result : resultList) {
                            if (result.getPayBillId().equals(payBillId)) {
                                result.setStatusCode(EBResultStatusCode.ERROR);
                                result.setErrMsg(ExceptionUtils.getExceptionStackTraceMessage(ex));
                            }
                        }
                    }
                }
            }
        }
        // Results keep the order of payBillIdList, one per id, duplicates included.
        return resultList;
    }
}
