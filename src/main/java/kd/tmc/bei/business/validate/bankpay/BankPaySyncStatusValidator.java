/*
 * Guards the sync-payment-status operation on bank payment bills and adds at most one error per
 * bill. A bill must be audited, and its bankpaystate must not be OP, OF, TF, TS or SF. Unless the
 * operation option isvalidate is "false", it must also have no unfinished payment-state change
 * bill, as reported by PayStateUpdateHelper.
 */
package kd.tmc.bei.business.validate.bankpay;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankPaySyncStatusValidator extends AbstractTmcBizOppValidator {

    /**
     * Names the fields requested for the bills; billstatus, which validate reads first, is not
     * among them.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("bankpaystate");
        lst.add("submittime");
        lst.add("accountbank");
        lst.add("company");
        lst.add("isupdatingstatus");
        return lst;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each bill is checked on its own, and errors are recorded with addMessage at Error level,
        // so one failing bill does not stop the others from being checked.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            Object billStatus = info.get("billstatus");
            // An unaudited bill gets only this message, because every other check sits in the else
            // branch.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addMessage(data, ResManager.loadKDString("只有已审核的单据才能同步付款状态。", "BankPaySyncStatusValidator_0", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
            }
            else {
                String bankPayState = info.getString("bankpaystate");
                // The rejected states are tested in turn, and each has its own message. Only a
                // state that matches none of OP, OF, TF, TS or SF goes on to the pending-change
                // check.
                if (bankPayState.equals(BeBillStatusEnum.OP.getValue())) {
                    addMessage(data, ResManager.loadKDString("准备提交状态不允许同步状态。", "BankPaySyncStatusValidator_1", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                }
                else if (bankPayState.equals(BeBillStatusEnum.OF.getValue())) {
                    addMessage(data, ResManager.loadKDString("银企异常，不允许再次同步状态。", "BankPaySyncStatusValidator_5", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                }
                else if (bankPayState.equals(BeBillStatusEnum.TF.getValue())) {
                    addMessage(data, ResManager.loadKDString("交易失败，不允许再次同步状态。", "BankPaySyncStatusValidator_2", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                }
                else if (bankPayState.equals(BeBillStatusEnum.TS.getValue())) {
                    addMessage(data, ResManager.loadKDString("交易成功，不允许再次同步状态。", "BankPaySyncStatusValidator_3", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                }
                else if (bankPayState.equals(BeBillStatusEnum.SF.getValue())) {
                    addMessage(data, ResManager.loadKDString("提交失败，不能再次同步状态。", "BankPaySyncStatusValidator_8", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                }
                else {
                    OperateOption option = this.getOption();
                    // isvalidate defaults to "true" when the option is not set.
                    String validate = option.getVariableValue("isvalidate", "true");
                    // The pending-change lookup runs when the option is empty or has any value
                    // other than "false". For example, an unset option gives "true" and the lookup
                    // runs, while "false" skips it, so an audited bill in an allowed state passes.
                    if ((!EmptyUtil.isNotEmpty(validate) || !StringUtils.equals(validate, "false")) && 
                            PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName())) {
                        addMessage(data, 
                                ResManager.loadKDString("选择记录包含未审核完成的付款状态变更单。", "BankPaySyncStatusValidator_4", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
