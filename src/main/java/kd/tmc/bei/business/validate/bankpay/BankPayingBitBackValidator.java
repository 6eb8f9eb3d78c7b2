/*
 * Decides whether bank payment bills may be sent back (bitback), recording errors per bill without
 * throwing. A bill that was already sent back is rejected at once. Otherwise it must be saved, or
 * audited with a failed transaction. Even then it is rejected if it is a refund, or if
 * PayStateUpdateHelper reports an unfinished payment-state change.
 */
package kd.tmc.bei.business.validate.bankpay;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankAgentErrorCode;

/**
 * 银行付款单打回校验
 */
public class BankPayingBitBackValidator extends AbstractTmcBizOppValidator {

    /**
     * Names the fields requested for each bill; the checks read isbitback, billstatus,
     * bankpaystate and isrefund.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(60);
        lst.add("billno");
        lst.add("billstatus");
        lst.add("srcbilltype");
        lst.add("srcbillno");
        lst.add("company");
        lst.add("applyorg");
        lst.add("submittime");
        lst.add("expectdealtime");
        lst.add("payeeacct");
        lst.add("currency");
        lst.add("amount");
        lst.add("usage");
        lst.add("isbitback");
        lst.add("isrefund");
        lst.add("bankpaystate");
        lst.add("payeename");
        lst.add("payeeacct");
        lst.add("payeebank");
        lst.add("recbanknumber");
        lst.add("reccountry");
        lst.add("recprovince");
        lst.add("reccity");
        lst.add("serialnumber");
        lst.add("bankreturnmsg");
        lst.add("bitbacker");
        lst.add("bitbacktime");
        lst.add("batchseqid");
        lst.add("isprivatepay");
        lst.add("sourcebillid");
        lst.add("statementrefno");
        lst.add("isupdatingstatus");
        return lst;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Every bill in the batch is examined, and problems are collected as messages rather than
        // ending the loop.
        for (final ExtendedDataEntity data : dataEntities) {
            final DynamicObject info = data.getDataEntity();
            String billstatus = info.getString("billstatus");
            // A bill that was already sent back gets only this message and skips every other
            // check.
            if (info.getBoolean("isbitback")) {
                addMessage(data,
                        ResManager.loadKDString("单据已经打回，不能再次打回。", "BankPayingBitBackValidator_0", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
            } else {
                String bankPayState = info.getString("bankpaystate");
                // A saved bill qualifies whatever its bankpaystate, while an audited bill
                // qualifies only with state TF. For example, an audited bill with TS gives false
                // and gets the not-allowed message.
                boolean canBitBack = (BeBillStatusEnum.TF.getValue().equals(bankPayState)
                        && BillStatusEnum.AUDIT.getValue().equals(billstatus))
                        || BillStatusEnum.SAVE.getValue().equals(billstatus);
                if (!canBitBack) {
                    addMessage(data,
                            ResManager.loadKDString("只有暂存或者交易失败的银行付款单才可以打回。", "BankPayingBitBackValidator_1", "tmc-bei-business", new Object[0]),
                            ErrorLevel.Error);
                } else {
                    // No else follows this test, so a refund bill that also has a pending state
                    // change gets both messages.
                    if (info.getBoolean("isrefund")) {
                        addMessage(data, ResManager.loadKDString("银行退票不允许打回。", "BankPayingBitBackValidator_2",
                                "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                    // The pending-change lookup runs only for bills that passed the status test.
                    boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(info,
                            info.getDataEntityType().getName());
                    if (isUpdatingStatus) {
                        this.addErrorMessage(data, new BankAgentErrorCode().BANKPAYSTATE_ISUPDATINGSTATUS_REPAY().getMessage());
                    }

                }
            }
        }
    }
}
