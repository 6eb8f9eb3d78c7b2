/*
 * Validates the bit-back (打回) operation on bank agent payment bills. A bill that is already bit
 * back gets one error and no further checks. Any other bill is checked against the allowed
 * bill-status and pay-state combinations, and then against a pay-state change in progress; both
 * errors can be reported for the same bill. Errors are added as messages rather than thrown, so
 * each bill in the batch is judged on its own.
 */
package kd.tmc.bei.business.validate.bankagent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankAgentErrorCode;

/**
 * @desc: 银行代发单 打回操作校验器
 */
public class BankAgentBitBackValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(BankAgentBitBackValidator.class);
    /**
     * Loads only the four fields that the checks below read from each bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("billstatus");
        sic.add("isbitback");
        sic.add("paystate");
        sic.add("isupdatingstatus");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            // 打回
            if (info.getBoolean("isbitback")) {
                String msg = ResManager.loadKDString("单据已经打回，不能再次打回。",
                        "BankAgentBitBackValidator_0",
                        "tmc-bei-business",
                        new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            } else {
                // 银企单据状态
                String billstatus = info.getString("billstatus");

                String bankPayState = info.getString("paystate");

                // && binds tighter than ||. A saved bill therefore passes whatever its pay state,
                // while an audited bill passes only when its pay state is TF or PS. For example,
                // billstatus AUDIT with paystate OP gives false and the error below.
                boolean canBitBack = (BeBillStatusEnum.TF.getValue().equals(bankPayState) || BeBillStatusEnum.PS.getValue().equals(bankPayState)) && BillStatusEnum.AUDIT.getValue().equals(billstatus)
                        || BillStatusEnum.SAVE.getValue().equals(billstatus);
                if (!canBitBack) {
                    String msg = ResManager.loadKDString("只有“暂存”、“交易失败”或“部分成功”的银行代发单才能打回。",
                            "BankAgentBitBackValidator_1",
                            "tmc-bei-business",
                            new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                // This check runs even when the status check above failed, so one bill can collect
                // both errors. The helper decides from the bill and its entity type name whether
                // its pay state is being changed, and the repay error code's message is reused for
                // it.
                boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName());
                if(isUpdatingStatus){
                    this.addErrorMessage(data,new BankAgentErrorCode().BANKPAYSTATE_ISUPDATINGSTATUS_REPAY().getMessage());
                }
            }

        }
    }
}
