/*
 * Blocks cancelling the match of an electronic receipt unless it has matched transaction details
 * and none of them was generated from receipt data. For each receipt, the match entry rows give
 * transaction detail ids, and those details are loaded from bei_transdetail with their data
 * source. An error is added if none of them load, or if any of them carries the receipt-generated
 * source.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单取消匹配校验：
 * 若当前回单未匹配交易明细，或所匹配的交易明细是按回单数据生成的，则不允许取消匹配
 */
public class ElectReceiptCancelMatchValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("billno");
        lst.add("datasource");
        lst.add("ismatch");
        lst.add("transdetailid");
        lst.add("matchdetailentry");
        lst.add("matchdetailentry.e_transdetailid");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject electReceiptDO = extendedDataEntity.getDataEntity();
            DynamicObjectCollection matchdetailentry = electReceiptDO.getDynamicObjectCollection("matchdetailentry");
            // An unmatched receipt gets its error and skips the query, since there would be no ids
            // to load.
            if(matchdetailentry.size()==0){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，电子回单尚未匹配交易明细。","ElectReceiptCancelMatchValidate_0","tmc-bei-business"));
                continue;
            }
            // One id is taken per match row; a repeated id only repeats a value in the in-filter.
            List<Long> transDetailIds = matchdetailentry.stream().map(e -> e.getLong("e_transdetailid")).collect(Collectors.toList());
            QFilter tFilter = new QFilter("id","in", transDetailIds.toArray());
            DynamicObject[] transDetailDOs = BusinessDataServiceHelper.load("bei_transdetail","id,datasource", new QFilter[]{tFilter});
            // If none of the matched ids loads a detail, the receipt fails here, and the
            // receipt-generated check below is skipped.
            if(ObjectUtils.isEmpty(transDetailDOs)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，电子回单暂无匹配的交易明细，无法取消匹配。","ElectReceiptCancelMatchValidate_2","tmc-bei-business"));
            }
            if(!ObjectUtils.isEmpty(transDetailDOs)){
                // One receipt-generated detail is enough to block: three matched details with one
                // of them generated from the receipt still give the error.
                Set<DynamicObject> receiptGenDetails = Arrays.stream(transDetailDOs).filter(e -> StringUtils.isNotBlank(e.get("datasource")) && DataSourceEnum.RECEIPTGEN.getValue().equals(e.get("datasource"))).collect(Collectors.toSet());
                if(!EmptyUtil.isEmpty(receiptGenDetails)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，该电子回单所匹配的交易明细存在按照回单数据生成的，无法取消匹配。","ElectReceiptCancelMatchValidate_1","tmc-bei-business"));
                }
            }
        }
    }
}
