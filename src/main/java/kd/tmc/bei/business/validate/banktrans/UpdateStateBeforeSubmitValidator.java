/*
 * Checks a status update bill before it is submitted: for each bill it loads the source bills
 * named by its entries, runs the updatestatpush operation on them, then checks the entry statuses.
 * An entry counts as changed when statusnew differs from paystatus. The bill needs at least one
 * changed entry, and every changed entry needs a reason. For bank pay bills, no entry may be left
 * unchanged. When any changed entry moves to the TF status, the company parameter bei003 sets a
 * minimum wait since each source bill's submit time.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 状态更新单提交前校验
 */
public class UpdateStateBeforeSubmitValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        // Adds the header and entry fields that validate reads, so the framework loads them with
        // each bill.
        List<String> selector = super.getSelector();
        selector.add("sourcetype");//来源单据类型
        selector.add("sourcebillid");//来源单据
        selector.add("statusnew");//状态
        selector.add("entrys");//分录
        selector.add("paystatus");//支付状态
        selector.add("reason");//更新原因
        selector.add("sourceentryid");//原单据分录
        selector.add("e_sourcebillid");//来源单据ID
        selector.add("e_sourcebillno");//来源单据编号
        return selector;
    }

    /**
     * Works on the inherited dataEntities field; the parameter is not read. Errors are collected
     * with addErrorMessage and do not stop the loop, so one bill can collect several messages.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //检查当前申请单是否有需要更新为失败的单据，设置合适的间隔时间才可以提交
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            DynamicObjectCollection currEntries = info.getDynamicObjectCollection("entrys");
            //来源单据类型
            String sourceType = (String) info.get("sourcetype");
            // One id per entry, taken from e_sourcebillid; all are loaded as the single entity
            // type named by the header's sourcetype.
            Object[] sourceIds = currEntries.stream().map(s -> s.getLong("e_sourcebillid")).toArray();
            DynamicObject[] targetBills = TmcDataServiceHelper.load(sourceIds, EntityMetadataCache.getDataEntityType(sourceType));
            // The entity name for the operation is taken from the first loaded bill, so at least
            // one source bill must load. The operation runs before any of the checks below,
            // whatever they find.
            TmcOperateServiceHelper.execOperate("updatestatpush", targetBills[0].getDataEntityType().getName(),
                    targetBills, OperateOption.create(), true);

            //拿到有修改状态的单据
            List<DynamicObject> updatedRecList = currEntries.stream().filter(o -> !Objects.equals(o.get("statusnew"), o.get("paystatus")))
                    .collect(Collectors.toList());
            // With no changed entry the bill fails, even if the later checks pass.
            if(updatedRecList.size() == 0){
                this.addErrorMessage(data, ResManager.loadKDString("未检测到状态变化, 请修改后在提交。",
                        "UpdateStateSubmitValidator_0", "tmc-bei-business", new Object[0]));
            }
            // For bank pay bills each unchanged entry gets its own error, so a bill with entry A
            // changed and entry B unchanged still fails on B.
            if("bei_bankpaybill".equals(sourceType)){
                //检查是否一致
                List<DynamicObject> noUpdatedRecList = currEntries.stream().filter(o -> Objects.equals(o.get("statusnew"), o.get("paystatus")))
                        .collect(Collectors.toList());
                for(DynamicObject noUpdatedRec: noUpdatedRecList){
                    this.addErrorMessage(data, ResManager.loadKDString("%s:未检测到状态变化, 请修改后在提交。",
                            "UpdateStateSubmitValidator_2", "tmc-bei-business", new Object[]{noUpdatedRec.getString("e_sourcebillno")}));
                }
            }
            //查看是否有失败状态, 如果有失败状态, 检查时间间隔设置
            boolean has2TFRec = updatedRecList.stream().anyMatch(o -> Objects.equals(o.get("statusnew"), BeBillStatusEnum.TF.getValue()));
            //检查原因是否为空
            List<DynamicObject> reasonEmptyList = updatedRecList.stream().filter(o -> EmptyUtil.isEmpty(o.getString("reason")))
                    .collect(Collectors.toList());
            // Only changed entries need a reason; unchanged ones are not checked here.
            for(DynamicObject reasonEmpty: reasonEmptyList){
                this.addErrorMessage(data, ResManager.loadKDString("%s:请填写“原因”字段。",
                        "UpdateStateSubmitValidator_1", "tmc-bei-business", new Object[]{reasonEmpty.getString("e_sourcebillno")}));
            }

            if(has2TFRec){
                // The company comes from the header. Parameter bei003 chooses the interval, and
                // "nocontrol" skips the wait check for this bill.
                Long compId = (Long) info.getDynamicObject("company").getPkValue();
                String timeCtrlPara = (String) TmcParameterHelper.getAppParameter(TmcAppEnum.BEI.getId(), compId, "bei003");
                if(StringUtils.equals(timeCtrlPara, "nocontrol")){ // 不控制
                    continue;
                }
                // Every loaded source bill is checked, not only those whose entry moves to TF.
                for (DynamicObject targetBill : targetBills) {
                    Date submitTime = targetBill.getDate("submittime");
                    Date now = new Date();
                    // timeCtrl holds hours and minCtrl holds minutes; at most one is set by the
                    // parameter. For example, "1" gives 4 hours, and "custom" reads the minute
                    // count from bei009.
                    int timeCtrl = 0;
                    int minCtrl = 0;
                    if (StringUtils.equals(timeCtrlPara, "0")) { // 12小时
                        timeCtrl = 12;
                    } else if (StringUtils.equals(timeCtrlPara, "1")) { //4小时
                        timeCtrl = 4;
                    } else if (StringUtils.equals(timeCtrlPara, "2")) { //1小时
                        timeCtrl = 1;
                    } else if (StringUtils.equals(timeCtrlPara, "custom")) { //自定义
                        minCtrl = TmcParameterHelper.getAppIntParameter(TmcAppEnum.BEI.getId(), compId, "bei009");
                    }
                    // Any other parameter value, or custom with bei009 of zero, falls back to 12
                    // hours.
                    if(timeCtrl == 0 && minCtrl == 0){//默认12小时
                        timeCtrl = 12;
                    }
                    // Example: with "1" and a bill submitted 3 hours ago, the hour difference 3 is
                    // below 4, so the bill is reported with 4 in the message.
                    if(timeCtrl != 0 && DateUtils.getDiffHours(submitTime, now) < timeCtrl){
                        this.addErrorMessage(data, String.format(ResManager.loadKDString("付款状态变更为失败的时间间隔为%d小时，本单据%s等待时间未到，请稍后。",
                                "UpdateStateSubmitValidator_3", "tmc-bei-business", new Object[0]), timeCtrl, targetBill.getString("billno")));
                    }
                    // Example: custom with bei009 = 30 and a submit 20 minutes ago gives 20 < 30
                    // and an error, with the minute count filling the %d in the message.
                    if(minCtrl != 0 && DateUtils.getDiffMinute(submitTime, now) < minCtrl){
                        this.addErrorMessage(data, String.format(ResManager.loadKDString("付款状态变更为失败的时间间隔为%d小时，本单据%s等待时间未到，请稍候。",
                                "UpdateStateSubmitValidator_4", "tmc-bei-business", new Object[0]), minCtrl, targetBill.getString("billno")));
                    }
                }

            }
        }
    }
}
