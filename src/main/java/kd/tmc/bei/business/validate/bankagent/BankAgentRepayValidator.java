/*
 * Validates the fail-and-repay operation on bank agent payment bills. Each bill must be audited,
 * have pay state TF or PS, have no pay-state change in progress, and have been created in the same
 * accounting period as today; that period is found through the period type of the company's
 * cash-management setup. Every failure throws a KDBizException rather than adding a message, so
 * the first bad bill stops validation of the whole batch. The checks run in that order, so a bill
 * only reaches the period lookup once its statuses pass.
 */
package kd.tmc.bei.business.validate.bankagent;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankAgentErrorCode;

/**
 * @desc: 失败重付
 */
public class BankAgentRepayValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Starts from the base class's selector list and appends the header and entry fields to
        // load with each bill.
        List<String> lst = super.getSelector();
        lst.add("paystate");
        lst.add("isupdatingstatus");
        lst.add("billstatus");
        lst.add("createtime");
        lst.add("company");
        lst.add("billstatus");
        lst.add("billno");
        lst.add("company");
        lst.add("bizdate");
        lst.add("isbitback");
        lst.add("accountbank");
        lst.add("currency");
        lst.add("actpayamount");
        lst.add("actcount");
        lst.add("actamount");
        lst.add("paystate");
        lst.add("sourcebillid");
        lst.add("serialnumber");
        lst.add("bankcheckflag");
        lst.add("submittime");
        lst.add("entrys");
        lst.add("status");
        lst.add("recamount");
        lst.add("sourceentryid");
        lst.add("bankreturnmsg");
        lst.add("bankcheckflag");
        lst.add("isrefund");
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
        lst.add("isagencypersonpay");
        lst.add("amount");
        lst.add("payamt");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The error codes are built once before the loop and reused for every bill.
        ErrorCode BANKPAYSTATE_CANNOT_REPAY = new BankAgentErrorCode().BANKPAYSTATE_CANNOT_REPAY();
        ErrorCode BANKPAYSTATE_ISUPDATINGSTATUS_REPAY = new BankAgentErrorCode().BANKPAYSTATE_ISUPDATINGSTATUS_REPAY();
        for(ExtendedDataEntity data : dataEntities){
            DynamicObject info = data.getDataEntity();
            String billstatus = info.getString("billstatus");
            if(!BillStatusEnum.AUDIT.getValue().equals(billstatus)){
                // The message names the bill's current status through BillStatusEnum.getName,
                // which fills the %s in the localized text.
                throw new KDBizException(String.format(ResManager.loadKDString("%s状态的单据不能进行失败重付。"
                        , "BankAgentRepayValidator_0", "tmc-bei-business"), BillStatusEnum.getName(billstatus)));
            }
            String payStatus = info.getString("paystate");
            Object[] validStatusArr = new Object[]{BeBillStatusEnum.TF.getValue(),
            BeBillStatusEnum.PS.getValue()};
            // Only pay states TF and PS allow a repay. Any other value, including null, fails the
            // contains check.
            if(!(Arrays.asList(validStatusArr).contains(payStatus))){
                throw new KDBizException(BANKPAYSTATE_CANNOT_REPAY);
            }
            // This runs only after both status rules pass, so a bill in the wrong state reports
            // that first. A bill whose pay state is being changed cannot be repaid.
            boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName());
            if(isUpdatingStatus){
                throw new KDBizException(BANKPAYSTATE_ISUPDATINGSTATUS_REPAY);
            }

            // 判断跨期问题
            this.checkRepayPeriodInfo(info);

        }
    }

    /**
     * Throws unless the bill's createtime and the current date fall in the same accounting period.
     * The period type comes from the cas_cashmgtinit record whose org is the bill's company. For
     * example, a bill created in one period and repaid after that period's enddate resolves to two
     * different period ids and is rejected.
     */
    private void checkRepayPeriodInfo(DynamicObject info) {
        Date createTime = info.getDate("createtime");
        DynamicObject company = info.getDynamicObject("company");
        DynamicObject casInitInfo = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "periodtype",
                new QFilter[]{new QFilter("org", "=", company.getPkValue())});
        // Only the primary key of the period type is needed, because the bd_period lookup filters
        // on it.
        Object periodType = casInitInfo.getDynamicObject("periodtype").getPkValue();
        DynamicObject createTimePeriod = this.getPeriodByDate(periodType, createTime);
        // new Date() is the current time when the operation runs, so the same bill can pass on one
        // day and fail after a period boundary.
        DynamicObject currPeriod = this.getPeriodByDate(periodType, new Date());
        // 获取当前会计期
        if(currPeriod == null){
            throw new KDBizException(String.format(ResManager.loadKDString("当前会计期间不存在, 请先配置会计期间信息。",
                    "BankAgentRepayValidator_2",
                    "tmc-bei-business")));
        }
        // A create time that falls in no configured period gives null and is also treated as a
        // cross-period repay.
        if(createTimePeriod == null || !createTimePeriod.getPkValue().equals(currPeriod.getPkValue())){
            throw new KDBizException(String.format(ResManager.loadKDString("失败重付不支持跨期操作,可打回到出纳代发单查询界面操作失败重付。",
                    "BankAgentRepayValidator_1",
                    "tmc-bei-business")));
        }
    }

    /**
     * Finds the bd_period of the given type whose begindate to enddate range includes the date,
     * with both ends inclusive, and loads only its id. The callers treat a null result as no
     * matching period.
     */
    private DynamicObject getPeriodByDate(Object periodTypeId, Date date){
        return  BusinessDataServiceHelper.loadSingle("bd_period", "id", new QFilter[]{
                new QFilter("begindate","<=",date),
                new QFilter("enddate", ">=", date),
                new QFilter("periodtype","=", periodTypeId)
        });
    }
}
