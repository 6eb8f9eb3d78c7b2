/*
 * Blocks deletion of imported transaction details that are already recorded or already announced
 * for claiming. A single load fetches the matching bei_transdetail_cas records by bill number for
 * the whole batch. Each row is then checked against its own receredtype and against every loaded
 * record with the same billno. Errors attach per row, so a row can get both messages.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TransDetailImportDeleteValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] dataEntities) {
        List<String> billNos = Arrays.stream(dataEntities)
                .map(o -> o.getDataEntity().getString("billno"))
                .collect(Collectors.toList());
        // Filtering with "in" over all bill numbers keeps the lookup to one load call instead of
        // one per row.
        QFilter billNoFilter = new QFilter("billno", "in", billNos.toArray());
        DynamicObject[] transdetails = BusinessDataServiceHelper.load("bei_transdetail_cas"
                , "id,claimnoticebillno,billno", new QFilter[]{billNoFilter});
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (ReceredTypeEnum.RECERED.getValue().equals(data.getString("receredtype"))) {
                String tips = String.format(ResManager.loadKDString("交易明细已入账，不能删除。",
                        "TransDetailImportDeleteValidator_0", "tmc-bei-business", new Object[0]));
                this.addMessage(dataEntity, tips, ErrorLevel.Error);
            }
            // Scans every loaded record for each row; when several records share a billno, each of
            // them is checked.
            for (DynamicObject transdetail : transdetails) {
                if (data.getString("billno").equals(transdetail.getString("billno"))) {
                    // A claim notice counts as set only when the value is both non-null and
                    // non-empty.
                    if (transdetail.getString("claimnoticebillno")!=null && !"".equals(transdetail.getString("claimnoticebillno"))) {
                        String tips = String.format(ResManager.loadKDString("交易明细已通知认领，请先取消通知认领后再删除。",
                                "TransDetailImportDeleteValidator_1", "tmc-bei-business", new Object[0]));
                        this.addMessage(dataEntity, tips, ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
