/*
 * Looks up an electronic receipt by the receipt number passed in as an operation variable and
 * returns the receipt's id as the operation result message. A missing receipt number or no
 * matching receipt ends the operation with a business exception.
 */
package kd.tmc.bei.business.opservice.online;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OnlineReceiptService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // With no selected entities the operation ends before the receipt number is even read, so
        // no error is raised for a missing number.
        if (dataEntities.length == 0) {
            return;
        }
        String receiptno = this.getOperationVariable().get("receiptNo");
        if(EmptyUtil.isEmpty(receiptno)){
            throw new TmcBizException(TmcErrorCode.COMMON, new String[]{new BeiBizResource().getNoReceiptnoError()});
        }
        // 根据回单号查询回单
        DynamicObject receipt = BusinessDataServiceHelper.loadSingle("bei_elecreceipt", "id,bank", new QFilter[]{new QFilter("receiptno", "=", receiptno)});
        if(EmptyUtil.isEmpty(receipt)){
            throw new TmcBizException(TmcErrorCode.COMMON, new String[]{new BeiBizResource().getNoreceiptError()});
        }
        String receiptID = receipt.getString("id");

        // The id goes back to the caller as a string in the result message rather than as a
        // separate result field.
        operationResult.setMessage(receiptID);

    }
}
