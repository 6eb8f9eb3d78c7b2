/*
 * Submits pay-status update bills. process flags the bills as updating, records per bill whether
 * approval is needed, and stamps every entry with the confirming user, time and a confirmed text.
 * afterProcess then runs the audit operation at once on each bill that needs no approval, so those
 * bills skip the approval step.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class UpdateStateSubmitService extends AbstractTmcBizOppService {

    /**
     * Loads company for the parameter lookup, skipproc, and the entry status and confirmation
     * fields that process writes or needApprove reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("company");
        //跳过过程 0为不跳过，1为跳过
        selector.add("skipproc");
        selector.add("sourcetype");
        selector.add("sourcebillid");
        selector.add("entrys");

        //操作人确认人信息
        selector.add("entrys.confirmuser");
        selector.add("entrys.confirmtime");
        selector.add("entrys.confirmcontent");
        selector.add("entrys.statusnew");
        selector.add("entrys.paystatus");
        selector.add("entrys.e_sourcebillid");//来源单据id
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Flag 1 marks the bills as being updated; UpdateStateUnSubmitService resets it with 0.
        PayStateUpdateHelper.setIsUpdatingStatus(dataEntities, "1");
        for (DynamicObject dataEntity : dataEntities) {
            if (!needApprove(dataEntity)) {
                // 跳过审批流程，则后续流程直接审核
                dataEntity.set("skipproc", "1");
            } else {
                dataEntity.set("skipproc", "0");
            }
            //操作人确认人日期信息
            DynamicObjectCollection currEntries = dataEntity.getDynamicObjectCollection("entrys");
            for (DynamicObject currEntrie : currEntries) {
                currEntrie.set("confirmuser", RequestContext.get().getCurrUserId());
                currEntrie.set("confirmtime", DateUtils.getCurrentTime());
                currEntrie.set("confirmcontent", ResManager.loadKDString("已确认", "UpdateStateSubmitService_1", "tmc-bei-business", new Object[0]));
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Bills needing no approval are audited immediately, one operation call per bill. Strict
        // mode is off and the current appnumber is passed on as currbizappid.
        for (DynamicObject dataEntity : dataEntities) {
            if (!needApprove(dataEntity)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("isStrict", "false");
                Map<String, String> operationVariable = getOperationVariable();
                if (null != operationVariable && operationVariable.size() > 0) {
                    String appId = operationVariable.get("appnumber");
                    if (EmptyUtil.isNotEmpty(appId)) {
                        operateOption.setVariableValue("currbizappid", appId);
                    }
                }
                TmcOperateServiceHelper.execOperate("audit", dataEntity.getDataEntityType().getName(),
                        new Object[]{dataEntity.getPkValue()}, operateOption);
            }
        }
    }

    /**
     * Reads the BEI parameter bei014 for the bill's company as a comma-separated status list,
     * dropping blank items; an empty parameter means no approval. Approval is needed when any
     * entry with statusnew different from paystatus has a statusnew in that list. Example: "A,,B"
     * gives [A, B]; an entry going from A to B needs approval, one with both values B does not.
     */
    private Boolean needApprove(DynamicObject info) {
        Long compId = (Long) info.getDynamicObject("company").getPkValue();
        String statusStr = (String) TmcParameterHelper.getAppParameter(TmcAppEnum.BEI.getId(), compId, "bei014");
        if(EmptyUtil.isEmpty(statusStr)) {
            return false;
        }
        boolean need = false;
        List<String> billStatusList = Stream.of(statusStr.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        DynamicObjectCollection currEntries = info.getDynamicObjectCollection("entrys");
        // 获取改变的记录
        List<DynamicObject> changedEntries = currEntries.stream().filter(o -> !Objects.equals(o.get("statusnew"), o.get("paystatus")))
                .collect(Collectors.toList());
        for (String status : billStatusList){
            need = changedEntries.stream().anyMatch(o -> Objects.equals(o.get("statusnew"), status));
            if (need){
                return need;
            }
        }
        return need;
    }
}
