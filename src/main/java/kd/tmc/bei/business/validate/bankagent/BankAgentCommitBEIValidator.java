/*
 * Validates submitting audited bank agent payment bills to the bank-enterprise interface. For
 * every bill it checks the bill status, the header pay state and bit-back flag, the status of each
 * entry, and whether the entry amounts add up to the header amount. Every check adds an error
 * instead of throwing, so one bill can collect several messages and the rest of the batch is still
 * checked.
 */
package kd.tmc.bei.business.validate.bankagent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankAgentErrorCode;

/**
 * @desc: 提交银企
 */
public class BankAgentCommitBEIValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("status");
        selectors.add("billstatus");
        selectors.add("paystate");
        selectors.add("isbitback");
        selectors.add("entrys");
        selectors.add("recamount");
        selectors.add("actamount");
        selectors.add("amount");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The error codes are built once before the loop and reused for every bill.
        ErrorCode BILLSTATUS_CANNOT_SUBMIT = new BankAgentErrorCode().BILLSTATUS_CANNOT_SUBMIT();
        ErrorCode STATUS_CANNOT_SUBMIT = new BankAgentErrorCode().STATUS_CANNOT_SUBMIT();
        ErrorCode BITBACKED_CANNOT_SUBMIT = new BankAgentErrorCode().BITBACKED_CANNOT_SUBMIT();
        ErrorCode STATUS_CANNOT_COMMIT = new BankAgentErrorCode().STATUS_CANNOT_COMMIT();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            // 单据状态
            String billStatus = info.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addErrorMessage(data, BILLSTATUS_CANNOT_SUBMIT.getMessage());
            }
            // 付款状态
            String bankPayState = info.getString("paystate");
            // 银企付款单 中的 付款状态，准备提交时，允许提交。其他状态暂不支持可提交。
            if (!BeBillStatusEnum.OP.getValue().equals(bankPayState)) {
                this.addErrorMessage(data, STATUS_CANNOT_SUBMIT.getMessage());
            } else if (info.getBoolean("isbitback")) {
                // The bit-back flag is only looked at when the pay state is OP, so a bill that
                // breaks both rules reports only the pay-state error.
                this.addErrorMessage(data, BITBACKED_CANNOT_SUBMIT.getMessage());
            }

            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
            // Stops at the first entry whose status is not OP, so a bill gets this error at most
            // once, however many of its entries fail.
            for (DynamicObject entry : entrys) {
                String status = entry.getString("status");
                if (!BeBillStatusEnum.OP.getValue().equals(status)) {
                    this.addErrorMessage(data, STATUS_CANNOT_COMMIT.getMessage());
                    break;
                }
            }

            // 校验付款金额与分录金额之和
            BigDecimal entryAmountSum = BigDecimal.ZERO;
                    // Sums recamount over all entries. With no entries the sum stays zero, so the
                    // check below fails unless amount is also zero.
                    entryAmountSum = info.getDynamicObjectCollection("entrys")
                            .stream()
                            .map(v -> v.getBigDecimal("recamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
            // compareTo ignores scale, so 100.0 and 100.00 count as equal here, whereas
            // BigDecimal.equals would treat them as different.
            if (entryAmountSum.compareTo(info.getBigDecimal("amount")) != 0) {
                this.addErrorMessage(data, ResManager.loadKDString(
                        "付款金额不等于分录金额之和，请检查。",
                        "BankAgentCommitBEIValidator_o",
                        "tmc-bei-business"));
            }

        }
    }
}
