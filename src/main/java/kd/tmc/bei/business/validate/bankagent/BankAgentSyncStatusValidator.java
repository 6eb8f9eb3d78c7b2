/*
 * Validates the sync-status operation on bank agent payment bills. The checks form one else-if
 * chain, so each bill gets at most one error: it must be audited, must not be bit back, and must
 * have a pay state other than OP, OF, TF, TS and SF. Only bills that pass all of that are checked
 * for a pay-state change in progress, and an operation option can switch that check off. Errors
 * are added as messages, so the batch is never aborted.
 */
package kd.tmc.bei.business.validate.bankagent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc: 同步状态
 */
public class BankAgentSyncStatusValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(BankAgentSyncStatusValidator.class);

    /**
     * The fields that the validation chain below reads from each bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("billstatus");
        lst.add("submittime");
        lst.add("isbitback");
        lst.add("paystate");
        lst.add("company");
        lst.add("isupdatingstatus");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity data : dataEntities){
            DynamicObject info = data.getDataEntity();
            Object billStatus = info.get("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                String msg = ResManager.loadKDString("只有已审核的单据才能同步付款状态。",
                        "BankAgentSyncStatusValidator_0",
                        "tmc-bei-business");
                this.addMessage(data, msg, ErrorLevel.Error);
            } else if(info.getBoolean("isbitback")){
                this.addMessage(data,
                        ResManager.loadKDString("已经打回的单据不能同步状态。", "BankAgentSyncStatusValidator_1", "tmc-bei-business"),
                        ErrorLevel.Error);
            } else {
                // 和付款状态相关字段
                String status = info.getString("paystate");
                // OP (ready to submit) is rejected first, and OF, TF, TS and SF follow, each with
                // its own message. Only the remaining pay states reach the final branch.
                if (BeBillStatusEnum.OP.getValue().equals(status)) {
                    this.addMessage(data,
                            ResManager.loadKDString("准备提交状态不允许同步状态。", "BankAgentSyncStatusValidator_2",
                                    "tmc-bei-business"), ErrorLevel.Error);
                } else if (status.equals(BeBillStatusEnum.OF.getValue())) {
                    // 银企异常，不允许再次同步状态
                    this.addMessage(data,
                            ResManager.loadKDString("银企异常，不允许再次同步状态。", "BankAgentSyncStatusValidator_9",
                                    "tmc-bei-business"), ErrorLevel.Error);
                } else if (BeBillStatusEnum.TF.getValue().equals(status)){
                    this.addMessage(data,
                            ResManager.loadKDString("交易失败，不允许再次同步状态。", "BankAgentSyncStatusValidator_3",
                                    "tmc-bei-business"), ErrorLevel.Error);
                } else if (BeBillStatusEnum.TS.getValue().equals(status)){
                    this.addMessage(data,
                            ResManager.loadKDString("交易成功，不允许再次同步状态。", "BankAgentSyncStatusValidator_4",
                                    "tmc-bei-business"), ErrorLevel.Error);
                } else if (status.equals(BeBillStatusEnum.SF.getValue())) {
                    // 提交失败
                    this.addMessage(data,
                            ResManager.loadKDString("提交失败，不允许再次同步状态。", "BankAgentSyncStatusValidator_8",
                                    "tmc-bei-business"), ErrorLevel.Error);
                } else {
                    // 操作参数 isvalidate 不为 "false" 时，校验是否存在修改中的付款状态变更单
                    OperateOption option = this.getOption();
                    // The value defaults to "true" when the operation was not given isvalidate, so
                    // the in-progress check runs by default.
                    String validate = option.getVariableValue("isvalidate", "true");
                    // The check is skipped only when the value equals "false". An empty value
                    // passes the first test and still runs the check.
                    if (!EmptyUtil.isNotEmpty(validate) || !StringUtils.equals(validate, "false")) {
                        boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName());
                        // A pending change blocks the sync for this bill only; the other bills in
                        // the batch are still checked.
                        if (isUpdatingStatus) {
                            this.addMessage(data, ResManager.loadKDString("选择记录包含未审核完成的付款状态变更单。",
                                    "BankAgentSyncStatusValidator_5", "tmc-bei-business"), ErrorLevel.Error);
                        }
                    }

                }
            }
        }
    }
}
