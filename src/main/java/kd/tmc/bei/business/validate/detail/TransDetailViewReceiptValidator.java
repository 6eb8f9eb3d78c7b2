/*
 * Checks, for the first selected transaction detail only, that it can be traced to an electronic
 * receipt. It reloads the detail from bei_transdetail by id, reads its receipt number, and looks
 * for a bei_elecreceipt with that number. A distinct error is added when the detail, the number or
 * the receipt is missing.
 */
package kd.tmc.bei.business.validate.detail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 查看关联电子回单，校验传入的交易明细是否存在关联的电子回单
 * 
 */
public class TransDetailViewReceiptValidator extends AbstractTmcBizOppValidator {

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // An empty selection yields no messages.
        if(dataEntity.length==0)
            return;
        DynamicObject detailData = dataEntity[0].getDataEntity();
        Long detailID = detailData.getLong("id");
        //交易明细
        DynamicObject transdetail = BusinessDataServiceHelper.loadSingle("bei_transdetail", "id,receiptno", new QFilter[]{new QFilter("id","=",detailID)});
        // The id comes from the passed entity, but the receipt number is read from the freshly
        // loaded record.
        if(!EmptyUtil.isEmpty(transdetail)){
            String receiptno = transdetail.getString("receiptno");
            if(!EmptyUtil.isEmpty(receiptno)){
                //电子回单 校验是否存在
                DynamicObject receipt = BusinessDataServiceHelper.loadSingle("bei_elecreceipt", "id,bank",new QFilter[]{new QFilter("receiptno","=",receiptno)});
                // Only existence matters here; the loaded id and bank are not read further.
                if(EmptyUtil.isEmpty(receipt)){
                    this.addMessage(dataEntity[0], new BeiBizResource().getNoreceiptError(), ErrorLevel.Error);
                }
            }else{
                this.addMessage(dataEntity[0], new BeiBizResource().getNoReceiptnoError(), ErrorLevel.Error);
            }
        }else{
            this.addMessage(dataEntity[0], new BeiBizResource().getNodetailReceiptError(), ErrorLevel.Error);
        }
    	
    }

}
