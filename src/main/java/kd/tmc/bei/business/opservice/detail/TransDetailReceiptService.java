/*
 * Finds the electronic receipt linked to a transaction detail and hands back its id as the
 * operation result's message. Only the first selected detail is used. Its receipt number is
 * reloaded from bei_transdetail and then looked up in bei_elecreceipt. A blank number or a missing
 * receipt raises TmcBizException with a message from BeiBizResource.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 获取电子回单的操作
 *
 */
public class TransDetailReceiptService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>(6);
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("company");
        selectors.add("org");
        selectors.add("accountbank");
        selectors.add("id");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws TmcBizException {
        // Only dataEntities[0] is read, so any further selected rows are ignored, and an empty
        // array throws ArrayIndexOutOfBoundsException.
        Long detailID = dataEntities[0].getLong("id");
        // receiptno is not among the selector fields, so it is read fresh from the database,
        // loading only id and receiptno.
        DynamicObject transdetail = BusinessDataServiceHelper.loadSingle("bei_transdetail",
                "id," + "receiptno" ,
                new QFilter[]{new QFilter("id", "=", detailID)});
        String receiptno = transdetail.getString("receiptno");
        if (EmptyUtil.isEmpty(receiptno)) {
            throw new TmcBizException(TmcErrorCode.COMMON, new String[]{new BeiBizResource().getNoReceiptnoError()});
        }

        // The receipt is matched by the receipt number text, not by any id stored on the detail.
        DynamicObject receipt = BusinessDataServiceHelper.loadSingle("bei_elecreceipt",
                "id," + "bank" ,
                new QFilter[]{new QFilter("receiptno", "=", receiptno)});
        if (EmptyUtil.isEmpty(receipt)) {
            throw new TmcBizException(TmcErrorCode.COMMON, new String[]{new BeiBizResource().getNoreceiptError()});
        }
        String receiptID = receipt.getString("id");

        // The receipt id comes back as the message string, so the caller reads it with getMessage.
        operationResult.setMessage(receiptID);
    }
}
