/*
 * Decides whether each bank transaction detail may have its entry cancelled, adding error-level
 * messages to those that may not. Downstream bills are loaded once for the whole batch:
 * transfer-down and pay bills, matched by source id or, for hand-merged details, by recorded bill
 * number, and receipt bills matched by the numbers AutoMatchHelper returns. Only bills not in SAVE
 * status are loaded. Each detail is then checked on its own: data source against the ifm001
 * parameter, entry state, and entry way. Unless the isDeleteWork option is set to something other
 * than "true", a detail is also rejected when it has any loaded downstream bill. The checks do not
 * stop each other, so one detail can collect several messages.
 */
package kd.tmc.bei.business.validate.workbench;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 被动流水取消入账 校验器
 */
public class PassiveCancelEnterValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(PassiveCancelEnterValidator.class);

    @Override
    public void validate() {
        // The primary keys of all details, matched against sourcebillid on downstream bills.
        List<Object> detailIds = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toList());
        QFilter sourcebillidFilter = new QFilter("sourcebillid" ,"in", detailIds);
        // Because bills in SAVE status are filtered out, any bill found later already counts as
        // blocking. No further status test is needed in the loop.
        QFilter billstatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());

        // Only details entered by handmerge contribute numbers, taken from their recedbillentry
        // rows. Empty numbers are dropped and duplicates removed.
        Set<String> recedbillnumberSet = Arrays.stream(Arrays.stream(this.dataEntities).filter(o-> "handmerge".equals(o.getDataEntity().getString("receredway"))).map(o-> o.getDataEntity()).toArray(DynamicObject[]::new))
                .map(o -> o.getDynamicObjectCollection("recedbillentry"))
                .flatMap(o -> o.stream().map(p -> p.getString("e_recedbillnumber")))
                .filter(o->BeiHelper.isNotEmpty(o))
                .distinct().collect(Collectors.toSet());
        // The bill-number match is added with OR, so a pay or transfer-down bill is found by
        // either its source id or its bill number.
        if (BeiHelper.isNotEmpty(recedbillnumberSet) && recedbillnumberSet.size() > 0){
            sourcebillidFilter = sourcebillidFilter.or( new QFilter("billno" ,"in", recedbillnumberSet));
        }



        // The two filters in the array are applied together: a source or number match, and status
        // not SAVE.
        DynamicObject[] transDownBills = BusinessDataServiceHelper.load("fca_transdownbill", "id,billno,billstatus,sourcebillid", new QFilter[]{sourcebillidFilter, billstatusFilter});
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,billstatus,org,bankcheckflag,sourcebillid,ishandlink", new QFilter[]{sourcebillidFilter, billstatusFilter});

        // Receipt bills are matched by the numbers from all details in the batch. Each detail's
        // own numbers are worked out again inside the loop.
        List<String> recedBillNumber = AutoMatchHelper.getRecedBillNumber(Arrays.stream(dataEntities).map(o-> o.getDataEntity()).toArray(DynamicObject[]::new));

        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,billno,billstatus", new QFilter[]{new QFilter("billno", "in", recedBillNumber), billstatusFilter});

        // The downstream checks run by default, and only the exact string "true" keeps them on.
        String isDeleteWork = "true";
        if (this.getOption().containsVariable("isDeleteWork")) {
            isDeleteWork = this.getOption().getVariableValue("isDeleteWork");
        }


        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject detailData = data.getDataEntity();
            // 1.交易明细数据来源为内部金融且未开启支持取消入账参数时，不能取消入账
            String receredtype = detailData.getString("receredtype");
            String dataSource = detailData.getString("datasource");
            // The parameter is read per detail, for that detail's company. A null company, or a
            // null parameter value being unboxed, throws inside the try. The error is logged and
            // isSupCancelEntry stays false, so an ifm-sourced detail is then rejected.
            String appId = AppMetadataCache.getAppInfo("ifm").getId();
            DynamicObject company = detailData.getDynamicObject("company");
            boolean isSupCancelEntry = false;
            try{
                isSupCancelEntry = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08",
                        company.getLong("id"), "ifm001");
            }catch (Exception e){
                logger.error(e);
            }

            // For example, a detail from FROMIFM whose company has ifm001 off is rejected. Details
            // from other sources pass this check whatever the parameter is.
            if (DataSourceEnum.FROMIFM.getValue().equals(dataSource) && !isSupCancelEntry){
                String msg = ResManager.loadKDString("交易明细数据来源为内部金融，不能取消入账。", "PassiveCancelEnterValidator_0", "tmc-bei-business", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }

            // 2.已入账才能取消入账
            if (ReceredtypeEnum.Pending.getValue().equals(receredtype)) {
                String msg = ResManager.loadKDString("只有“已入账”状态的交易明细才能进行取消入账。",
                        "RecWorkbenchList_8", "tmc-bei-formplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }

            // 3.1，入账方式为认领、BEIPAY或自动匹配的记录不能取消入账
            String receredway = detailData.getString("receredway");

            // Details entered by claim, BEIPAY or automatic matching cannot be cancelled, whatever
            // their state.
            if (ReceredWayEnum.CLAIM.getValue().equals(receredway) || ReceredWayEnum.BEIPAY.getValue().equals(receredway) ||
            ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
                String billno = detailData.getString("billno");
                String msg = String.format(ResManager.loadKDString("操作失败。交易明细编号：%s不是已入账操作的记录。只有通过“按规则入账”或“手工入账”或“确认已入账”操作成功的交易明细，才能取消入账。",
                        "RecWorkbenchList_9", "tmc-bei-formplugin", new Object[0]), billno);
                this.addMessage(data, msg, ErrorLevel.Error);
            }

            // 3.根据规则入账和手工入账均可取消，触发删除联动校验
            //先校验操作是否要联动删除
            if ("true".equals(isDeleteWork)) {
                // 校验是否存在非暂存状态的下游单据
                String billno = detailData.getString("billno");
                // Computed for this detail alone, so a receipt bill that belongs to another detail
                // in the batch does not block this one.
                List<String> recedBillNumbers = AutoMatchHelper.getRecedBillNumber(new DynamicObject[] {detailData});
                boolean result = Arrays.stream(recBills).anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String msg = String.format(ResManager.loadKDString("操作失败。交易明细（编号：%s）生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。",
                            "PassivePayWorkbenchList_55", "tmc-bei-formplugin", new Object[0]), billno);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                // A pay bill blocks this detail if its sourcebillid equals this detail's id as a
                // string, or its billno is among this detail's recorded numbers.
                result = Arrays.stream(payBills).anyMatch(businessBill -> detailData.getString("id").equals(businessBill.getString( "sourcebillid")) || recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String msg = String.format(ResManager.loadKDString("操作失败。交易明细编号：%s生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。",
                            "RecCancelEnterValidator_22", "tmc-bei-business", new Object[0]), billno);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                // 判断是否下游 划拨单业务
                result = Arrays.stream(transDownBills).anyMatch(businessBill -> detailData.getString("id").equals(businessBill.getString( "sourcebillid"))  || recedBillNumbers.contains( businessBill.getString("billno")));
                if (result) {
                    String msg = String.format(ResManager.loadKDString("操作失败。交易明细编号：%s生成的划拨单不是暂存状态，不能取消入账，请先对划拨单进行处理。",
                            "RecCancelEnterValidator_20", "tmc-bei-business", new Object[0]), billno);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }
        }
    }
}
