/*
 * Delete operation for electronic receipts that releases the transaction details they matched. For
 * each receipt with a non-blank receiptno, process loads the bei_transdetail records carrying the
 * same number and resets the match and no-receipt flags on the first one. All collected records
 * are then written in one update.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description: 电子回单删除清理交易明细数据
 */
public class ReceiptDeleteService extends AbstractTmcBizOppService{

    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("id"); // ID
        lst.add("receiptno"); // 电子回单号
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if(dataEntities.length > 0){
            List<DynamicObject> updateDetails = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                String receiptNo = data.getString("receiptno");
                // A receipt with no number, or one made only of spaces, has nothing to release and
                // is skipped.
                if(receiptNo == null || "".equals(receiptNo.trim())){
                    continue;
                }
                //获取电子回单匹配的交易明细
                QFilter qFilter = new QFilter("receiptno", "=", receiptNo);
                DynamicObject[] load = BusinessDataServiceHelper.load("bei_transdetail",
                        "id,receiptno,isnoreceipt,ismatchereceipt"
                        ,qFilter.toArray());
               // Only the first loaded detail is reset; if several share the receipt number, the
               // rest keep their flags.
               if(load.length > 0){
                   load[0].set("ismatchereceipt","0");
                   load[0].set("isnoreceipt","0");
                   updateDetails.add(load[0]);
               }
            }
            if(updateDetails.size() > 0){
                // One update call covers every collected detail and is skipped when no receipt
                // found one.
                SaveServiceHelper.update(updateDetails.toArray(new DynamicObject[0]));
            }
        }
    }
}
