/*
 * Checks bank payment bills before audit and stops at the first failing bill by throwing
 * KDBizException, so one bad bill fails the whole batch. A bill passes only if its bankpaystate
 * equals OP and its billstatus is not already the audited value. When islinkpay is set, both the
 * parent and child linked account banks must also be filled.
 */
package kd.tmc.bei.business.validate.bankpay;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.BankPayingErrorCode;

/**
 * 银行付款单审核校验
 */
public class BankPayingAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Names the fields requested for each bill; validate itself reads only bankpaystate,
     * billstatus, islinkpay, parentacctbank and childacctbank.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(60);
        lst.add("creator");
        lst.add("auditor");
        lst.add("auditdate");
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
        lst.add("accountbank");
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
        lst.add("bankpaystate");
        lst.add("batchseqid");
        lst.add("isprivatepay");
        lst.add("submituser");
        lst.add("sourcebillid");
        lst.add("statementrefno");
        lst.add("islinkpay");
        lst.add("parentacctbank");
        lst.add("childacctbank");
        return lst;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Both error codes are built once before the loop and reused for every bill.
        ErrorCode STATUS_CANNOT_AUDIT = new BankPayingErrorCode().STATUS_CANNOT_AUDIT();
        ErrorCode AUDITED_CANNOT_AUDIT = new BankPayingErrorCode().AUDITED_CANNOT_AUDIT();
        // Bills are checked in array order, so the error thrown belongs to the earliest failing
        // bill, and later bills are never examined.
        for (final ExtendedDataEntity data : dataEntities) {
            final DynamicObject info = data.getDataEntity();
            String bankPayState = info.getString("bankpaystate");
            // Rejects any state other than OP. This test runs first, so a bill that fails both
            // tests reports the status error, not the already-audited one.
            if (!bankPayState.equals(BeBillStatusEnum.OP.getValue())) {
                throw new KDBizException(STATUS_CANNOT_AUDIT, new Object[0]);
            }
            // The comparison ignores case, so a lower-case stored status still counts as audited.
            if (BillStatusEnum.AUDIT.getValue().equalsIgnoreCase(info.getString("billstatus"))) {
                throw new KDBizException(AUDITED_CANNOT_AUDIT, new Object[0]);
            }
            // The linked-payment fields are required only when islinkpay is true; when it is
            // false, empty parent and child banks pass.
            if (info.getBoolean("islinkpay")
                    && EmptyUtil.isAnyoneEmpty(new Object[]{info.getDynamicObject("parentacctbank"),
                            info.getDynamicObject("childacctbank")})) {
                throw new KDBizException(
                        ResManager.loadKDString("联动支付场景下，联动支付相关信息不能为空。", "BankPayingAuditValidator_0", "tmc-bei-business", new Object[0]));
            }
        }
    }
}
