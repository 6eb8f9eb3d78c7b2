/*
 * Checks that bank payment bills may be repaid after a failed transaction, adding errors per bill
 * without throwing. The tests run in order: audited billstatus, then bankpaystate TF, then no
 * unfinished payment-state change via PayStateUpdateHelper. Each failure skips the remaining
 * tests, so a bill gets at most one message.
 */
package kd.tmc.bei.business.validate.bankpay;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 银行付款单失败重付校验
 */
public class BankPayingRepayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Starts from the list returned by the parent's getSelector and appends this validator's
        // fields to it, so the result holds both sets.
        List<String> lst = super.getSelector();
        lst.add("bankpaystate");
        lst.add("isupdatingstatus");
        lst.add("billstatus");
        lst.add("billno");
        lst.add("billstatus");
        lst.add("srcbillno");
        lst.add("company");
        lst.add("payeeacct");
        lst.add("isrefund");
        lst.add("submittime");
        lst.add("accountbank");
        lst.add("serialnumber");
        lst.add("bankreturnmsg");
        lst.add("batchseqid");
        lst.add("sourcebillid");
        lst.add("statementrefno");
        lst.add("currency");
        lst.add("incomeradds");
        lst.add("incomeswiftcode");
        lst.add("incomebankcode");
        lst.add("istranspay");
        lst.add("usecn");
        lst.add("excontract");
        lst.add("payerfeeaccno");
        lst.add("paymentmethod");
        lst.add("servicelevel");
        lst.add("transremarks");
        lst.add("proxyaccno");
        lst.add("proxyaccname");
        lst.add("proxybankcountry");
        lst.add("proxybankarea");
        lst.add("proxyswiftcode");
        lst.add("proxybankname");
        lst.add("proxybankadds");
        lst.add("deliverymethod");
        lst.add("chequetype");
        lst.add("chequeusage");
        lst.add("payerfeetype");
        lst.add("payerfeecurrency");
        lst.add("tolexchangerate");
        lst.add("srcbilltype");
        return lst;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (final ExtendedDataEntity data : dataEntities) {
            final DynamicObject info = data.getDataEntity();
            String billstatus = info.getString("billstatus");
            // This is an exact, case-sensitive match against the audited value, unlike the
            // case-insensitive check made before audit.
            if (!BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                // The message template receives the readable name of the current status from
                // BillStatusEnum.getName, filled into %s by String.format.
                addErrorMessage(data, String.format(ResManager.loadKDString("%s状态的单据不能进行失败重付。",
                        "BankPayingRepayValidator_0", "tmc-bei-business", new Object[0]), BillStatusEnum.getName(billstatus)
                ));
                // Moving on here keeps an unaudited bill from also getting the payment-state or
                // pending-change message.
                continue;
            }
            String payState = info.getString("bankpaystate");
            // Only TF passes; for example, an audited bill in state TS stops here.
            if (!BeBillStatusEnum.TF.getValue().equals(payState)) {
                addErrorMessage(data, ResManager.loadKDString("付款状态为“交易失败”的单据才能进行失败重付。",
                        "BankPayingRepayValidator_1", "tmc-bei-business", new Object[0]
                ));
                continue;
            }
            // This point is reached only for audited TF bills, so the pending-change lookup is
            // never run for bills already rejected.
            boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName());
            if (isUpdatingStatus) {
                this.addErrorMessage(data, ResManager.loadKDString("当前单据包含未完成的付款状态变更单，请完成流程审核后再操作。",
                        "BankPayingRepayValidator_2", "tmc-bei-business", new Object[0]
                ));
            }

        }
    }
}
