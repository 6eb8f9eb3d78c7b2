/*
 * Decides whether each bill in a batch may have its payment state changed by hand, adding an error
 * message to any bill that fails. The fields added by getSelector are the ones validate reads.
 * validate applies up to five checks in a fixed order: audited status, an allowed payment state,
 * not sent back, no unfinished state change, and not already changed by hand. The checks are
 * nested, so each bill gets at most one message, from the first check it fails. The bill type is
 * read once, from the first entity, so the batch must be non-empty and all of one type.
 */
package kd.tmc.bei.business.validate.updatestate;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 修改状态与数据有效性校验
 */
public class UpdateStateValidator extends AbstractTmcBizOppValidator {

    /**
     * 校验字段
     */
    @Override
    public List<String> getSelector() {
        // The entry fields are needed because validate checks isupdatestate and status on each
        // entry row of bills that are not bei_bankpaybill.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("bankpaystate");
        selector.add("paystate");
        selector.add("isbitback");
        selector.add("isupdatingstatus");
        selector.add("company");
        selector.add("isupdatestate");
        selector.add("entrys");
        selector.add("entrys.isupdatestate");
        selector.add("entrys.status");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Only these three payment states allow a change. Any other state, including null, fails
        // check 2.
        Object[] validStatusArr = {BeBillStatusEnum.TF.getValue(), BeBillStatusEnum.NC.getValue(), BeBillStatusEnum.PS.getValue()};
        // The type of the first entity decides the branch for the whole batch. An empty array
        // throws here.
        String entityName = dataEntity[0].getDataEntity().getDataEntityType().getName();
        boolean isPayingBill = StringUtils.equals(entityName,"bei_bankpaybill");
        for (ExtendedDataEntity extData: dataEntity) {
            DynamicObject data = extData.getDataEntity();
            String billStatus = data.getString("billstatus");
            // 1、单据状态为已审核的才能修改单据状态

            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有已审核的单据才能修改单据状态。", "PayStateUpdateHelper_0", "tmc-bei-common", new Object[0]));
            } else {
                // Bank pay bills keep their state in bankpaystate and other bills in paystate, so
                // the same list is tested against different fields.
                String payStatus = isPayingBill ? data.getString("bankpaystate") : data.getString("paystate");
                // 2、支付交易状态为交易失败、交易未确认、部分成功的单据才能修改单据状态
                if (!Arrays.asList(validStatusArr).contains(payStatus)) {
                    if (isPayingBill){
                        this.addErrorMessage(extData, ResManager.loadKDString("只有付款状态为交易失败、交易未确认的单据才能修改单据状态。", "PayStateUpdateHelper_5", "tmc-bei-common", new Object[0]));
                    }else {
                        this.addErrorMessage(extData, ResManager.loadKDString("只有“交易失败”、“部分成功”、“交易未确认”的单据才能修改付款状态。", "PayStateUpdateHelper_1", "tmc-bei-common", new Object[0]));
                    }
                } else {
                    boolean isBitBack = data.getBoolean("isbitback");
                    // 3、未打回
                    if (isBitBack) {
                        this.addErrorMessage(extData, ResManager.loadKDString("已打回的单据不能修改付款状态。", "PayStateUpdateHelper_4", "tmc-bei-common", new Object[0]));
                    } else {
                        // The entity name is passed so the helper can apply rules for the bill
                        // type.
                        boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(data,entityName);
                        // 4、是否包含未完成的付款状态变更
                        if(isUpdatingStatus){
                            this.addErrorMessage(extData, ResManager.loadKDString("当前单据包含未完成的付款状态变更单，请完成流程审核后再操作。", "PayStateUpdateHelper_2", "tmc-bei-common", new Object[0]));
                        }else {
                            // 5、手工修改过的，不能再次修改
                            boolean isAllSyncTs;
                            if (isPayingBill){
                                isAllSyncTs = data.getBoolean("isupdatestate");
                            }else {
                                // Entry rows in state TS are ignored, and the bill counts as
                                // already changed only if every remaining row has isupdatestate
                                // set. For example, rows [TS, NC with flag true] give an error,
                                // while [NC with flag false] passes. allMatch on no rows returns
                                // true, so a bill whose rows are all TS, or that has no rows, also
                                // gets the error.
                                isAllSyncTs = data.getDynamicObjectCollection("entrys").stream().filter(s-> !BeBillStatusEnum.TS.getValue().equals(s.getString("status"))).allMatch(o -> o.getBoolean("isupdatestate"));
                            }
                            if(isAllSyncTs){
                                this.addErrorMessage(extData, ResManager.loadKDString("已经手工修改过付款状态，不能再次修改。", "PayStateUpdateHelper_3", "tmc-bei-common", new Object[0]));
                            }
                        }
                    }
                }
            }
        }
    }




}
