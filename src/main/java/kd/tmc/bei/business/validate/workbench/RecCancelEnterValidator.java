/*
 * Checks a batch of transaction detail records before their entry is cancelled, and adds error
 * messages to the ones that must not proceed. A first pass checks each record's own fields and
 * collects the detail ids and claim notice numbers. These values build shared query filters, which
 * are used to load the related transfer, receipt, payment, claim and claim-center bills in bulk. A
 * second pass matches each record against those loaded bills. The filter grows as the code runs,
 * so the order of the loads decides which conditions each query sees.
 */
package kd.tmc.bei.business.validate.workbench;

import java.util.ArrayList;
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
 * 交易明细取消入账校验
 */
public class RecCancelEnterValidator extends AbstractValidator {

    /**
     * Used only to record a failure when reading the company's cancel-entry parameter.
     */
    private static Log logger = LogFactory.getLog(RecCancelEnterValidator.class);

    public RecCancelEnterValidator() {
    }

    @Override
    public void validate() {
        ArrayList<Object> detailIds = new ArrayList<>();
        ArrayList<Object> claimNos = new ArrayList<>();

        for (ExtendedDataEntity data : this.dataEntities) {

            DynamicObject detailData = data.getDataEntity();
            //参数配置
            String dataSource = detailData.getString("datasource");
            String appId = AppMetadataCache.getAppInfo("ifm").getId();
            DynamicObject company = detailData.getDynamicObject("company");
            boolean isSupCancelEntry = false;
            try {
                // Reads parameter "ifm001" of the ifm app for the record's company id. If the call
                // throws, the exception is logged and the flag stays false, so internal-finance
                // records are then rejected. This includes a null company, or a null value that
                // cannot be unboxed.
                isSupCancelEntry = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", company.getLong("id"), "ifm001");
            } catch (Exception e) {
                logger.error(e);
            }
            //数据来源为内部金融且参数不支持取消入账
            if (DataSourceEnum.FROMIFM.getValue().equals(dataSource) && !isSupCancelEntry) {
                String msg = ResManager.loadKDString("交易明细数据来源为内部金融，不能取消入账。", "PassiveCancelEnterValidator_0", "tmc-bei-business");
                addMessage(data, msg, ErrorLevel.Error);
            }
            // Every record's primary key is collected, even one that already has an error, because
            // each key later matches bills by sourcebillid.
            detailIds.add(detailData.getPkValue());
            String claimnoticebillno = detailData.getString("claimnoticebillno");
            // Null or empty claim numbers are skipped so they never enter the "in" conditions
            // built later.
            if (claimnoticebillno != null && !"".equals(claimnoticebillno)) {
                claimNos.add(claimnoticebillno);
            }
            //已入账状态才能操作
            String receredtype = detailData.getString("receredtype");
            // Only the Pending value is rejected here; any other receredtype passes this check.
            if (ReceredtypeEnum.Pending.getValue().equals(receredtype)) {
                String msg = ResManager.loadKDString("只有“已入账”状态的交易明细才能进行取消入账。", "RecCancelEnterValidator_0", "tmc-bei-business");
                addMessage(data, msg, ErrorLevel.Error);
            }
            //已通过入账方式入账才能操作
            String receredway = detailData.getString("receredway");

            // A record whose entry way is CLAIM, BEIPAY or AUTOMATCH gets this error; any other
            // way, including an empty one, passes.
            if (ReceredWayEnum.CLAIM.getValue().equals(receredway)
                    || ReceredWayEnum.BEIPAY.getValue().equals(receredway)
                    || ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
                String billno = detailData.getString("billno");
                String format = ResManager.loadKDString("操作失败。交易明细编号：%s未入账。只有通过“按规则入账”或“手工入账”或“确认已入账”或“手工合并入账”操作成功的交易明细，才能取消入账。", "RecCancelEnterValidator_1", "tmc-bei-business");
                String msg = String.format(format, billno);
                addMessage(data, msg, ErrorLevel.Error);
            }

        }
        // Stays null when the batch has no records, so the "or" extension below is skipped.
        QFilter filter = null;
        if (detailIds.size() > 0) {
            filter = new QFilter("sourcebillid", "in", detailIds);
        }
        // Bills still in SAVE status are left out of every bill query, so only non-saved linked
        // bills can block a record later.
        QFilter billstatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        // For records entered by "handmerge", this gathers the distinct non-empty bill numbers
        // from their recedbillentry rows. For example, two records that list R1 and one that lists
        // R2 give {R1, R2}.
        Set<String> recedbillnumberSet = Arrays.stream(Arrays.stream(dataEntities)
                .filter(o -> "handmerge".equals(o.getDataEntity().getString("receredway")))
                .map(o -> o.getDataEntity())
                .toArray(DynamicObject[]::new))
                .map(o -> o.getDynamicObjectCollection("recedbillentry"))
                .flatMap(o -> o.stream().map(p -> p.getString("e_recedbillnumber")))
                .filter(o -> BeiHelper.isNotEmpty(o))
                .distinct()
                .collect(Collectors.toSet());
        if (BeiHelper.isNotEmpty(recedbillnumberSet) && recedbillnumberSet.size() > 0 && null != filter) {
            // An OR condition, so a transfer bill qualifies if its sourcebillid is a detail id or
            // its billno is one of the merged bill numbers.
            filter = filter.or(new QFilter("billno", "in", recedbillnumberSet));
        }
        // 划拨单找对应入账方式是否有值
        DynamicObject[] transUpBills = BusinessDataServiceHelper.load("fca_transupbill", "id,billstatus,billno,sourcebillid",
                new QFilter[]{filter, billstatusFilter});

        // This runs after the transfer bills are loaded, so the claim-number condition widens only
        // the receipt and payment queries.
        if (claimNos.size() > 0) {
            if(filter != null){
                filter = filter.or(new QFilter("sourcebillnumber", "in", claimNos));
            }else{
                filter =  new QFilter("sourcebillnumber", "in", claimNos);
            }
        }
        // 收款单找对应入账方式是否有值
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,billstatus,billno,org,bankcheckflag,sourcebillid,sourcebilltype",
                new QFilter[]{filter, billstatusFilter});
        // Both stay null when no record has a claim number; the second loop checks for null before
        // using them.
        DynamicObject[] cas_claimbills = null;
        DynamicObject[] claimBills = null;
        if (claimNos.size() > 0) {
            QFilter claimNoFilter = new QFilter("claimno", "in", claimNos);
            QFilter claimTypeFilter = new QFilter("claimtype", "=", "1");
            // Claim bills with claimtype "1" and claim-center bills with isunclaim "1" are loaded
            // by claim number. They feed the two claim checks further down.
            cas_claimbills = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno", new QFilter[]{claimNoFilter, claimTypeFilter});
            claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "billno", new QFilter[]{new QFilter("billno", "in", claimNos), new QFilter("isunclaim", "=", "1")});
        }
        // 付款单找对应入账方式是否有值
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,billstatus", new QFilter[]{filter, billstatusFilter});
        // Defaults to "true" when the option does not carry the variable. Any other value skips
        // the three linked-bill checks below.
        String isDeleteWork = "true";
        if (getOption().containsVariable("isDeleteWork")) {
            isDeleteWork = getOption().getVariableValue("isDeleteWork");
        }
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject transbill = data.getDataEntity();
            String claimnoticebillno = transbill.getString("claimnoticebillno");
            String billno = transbill.getString("billno");
            if ("true".equals(isDeleteWork)) {
                // Gets the bill numbers recorded against this record. The record is blocked when
                // any loaded non-saved bill has one of those numbers. For example, if the record
                // lists R1 and receipt bill R1 is not in SAVE status, the receipt error is added.
                List<String> recedBillNumbers = AutoMatchHelper.getRecedBillNumber(new DynamicObject[]{transbill});
                boolean result = Arrays.stream(recBills).anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = ResManager.loadKDString("操作失败。交易明细编号：%s生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。", "RecCancelEnterValidator_2", "tmc-bei-business");
                    String msg = String.format(format, billno);
                    addMessage(data, msg, ErrorLevel.Error);
                }
                // The same match is applied to payment bills, which were loaded with the same
                // widened filter as the receipt bills.
                result = Arrays.stream(payBills).anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = ResManager.loadKDString("操作失败。交易明细编号：%s生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。", "RecCancelEnterValidator_22", "tmc-bei-business");
                    String msg = String.format(format, billno);
                    addMessage(data, msg, ErrorLevel.Error);
                }

                // Transfer bills were loaded without the claim-number condition, so here they
                // match only through source ids or merged bill numbers.
                result = Arrays.stream(transUpBills).anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = ResManager.loadKDString("操作失败。交易明细编号：%s生成的划拨单不是暂存状态，不能取消入账，请先对划拨单进行处理。", "RecCancelEnterValidator_20", "tmc-bei-business");
                    String msg = String.format(format, billno);
                    addMessage(data, msg, ErrorLevel.Error);
                }
            }

            // One message is added for each claim bill whose claimno equals this record's claim
            // number, so repeated matches give repeated messages.
            if (cas_claimbills != null && cas_claimbills.length > 0) {
                for (DynamicObject cas_claimbill : cas_claimbills) {
                    String claimno = cas_claimbill.getString("claimno");
                    if (claimnoticebillno != null && claimnoticebillno.equals(claimno)) {
                        String format = ResManager.loadKDString("交易明细（编号：%s）已经发生了收款业务变更操作,请先进行收款业务变更处理。", "RecCancelEnterValidator_3", "tmc-bei-business");
                        String msg = String.format(format, billno);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                }
            }
            // 已在认领中心入账的交易明细需到认领中心取消入账
            if (claimBills != null && claimBills.length > 0) {
                for (DynamicObject claimBill : claimBills) {
                    String claimBillBillno = claimBill.getString("billno");
                    // Comparing from the loaded bill's side means a null claimnoticebillno simply
                    // fails to match.
                    if (claimBillBillno.equals(claimnoticebillno)) {
                        String format = ResManager.loadKDString("交易明细编号：%s已入账，请到“认领中心”取消入账。", "RecCancelEnterValidator_4", "tmc-bei-business");
                        String msg = String.format(format, billno);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                }
            }


        }

    }
}
