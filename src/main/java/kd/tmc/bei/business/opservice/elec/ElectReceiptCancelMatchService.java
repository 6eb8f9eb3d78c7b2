/*
 * Cancels the match between electronic receipts and transaction details. For each receipt, process
 * loads the bei_transdetail records named in its matchdetailentry rows. When any are found, it
 * resets the receipt's match fields, queues the receipt id for deleting those entry rows, and
 * marks each detail unmatched, clearing the detail's receipt number unless both sides came from
 * the bank. The batch delete runs first, then receipts and details are saved.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;

import org.apache.commons.lang.math.NumberUtils;

/**
 * @Description: 电子回单-取消匹配
 */
public class ElectReceiptCancelMatchService extends AbstractTmcBizOppService{

	private static final Log logger = LogFactory.getLog(ElectReceiptCancelMatchService.class);
    /**
     * Fields loaded for the operation; ismatch, matchtype, matcher and matchtime have to be listed
     * because process writes them.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("billno"); // 电子回单编码
        lst.add("datasource");
        lst.add("ismatch"); // 是否匹配
        lst.add("bankcheckflag");
        lst.add("transdetailid");
        lst.add("matchtype"); // 匹配类型
        lst.add("matcher"); // 匹配人
        lst.add("matchtime"); // 匹配时间
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> transDetailList = new ArrayList<>(4);
        List<Object[]> deleteElecIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 取消匹配
            DynamicObjectCollection matchEntries = dataEntity.getDynamicObjectCollection("matchdetailentry");
            List<Long> transDetailIds = matchEntries.stream().map(e -> e.getLong("e_transdetailid"))
                    .collect(Collectors.toList());
            // The in filter loads all the details a receipt is matched to in one query per
            // receipt.
            QFilter tFilter = new QFilter("id", "in", transDetailIds.toArray());
            DynamicObject[] transDetailDOs = BusinessDataServiceHelper.load("bei_transdetail",
                    "id,ismatchereceipt,receiptno,datasource", new QFilter[] {tFilter});

            // A receipt whose linked details can no longer be found keeps its match fields and its
            // entry rows.
            if (!ObjectUtils.isEmpty(transDetailDOs)) {
                // 未匹配
                dataEntity.set("ismatch", "0");
                dataEntity.set("matchtype", "");
                // The matcher is reset to 0 rather than null.
                dataEntity.set("matcher", NumberUtils.LONG_ZERO);
                dataEntity.set("matchtime", null);
                // Each id is wrapped as a one-element parameter array to fill the single
                // placeholder in the delete statement.
                deleteElecIds.add(new Object[] {(Long)dataEntity.getPkValue()});
                for (DynamicObject transDetailDO : transDetailDOs) {
                    // The receipt number stays only when both receipt and detail have the bank
                    // data source; if either came from elsewhere, the link is dropped and the
                    // sources are logged.
                    transDetailDO.set("ismatchereceipt", "0");
                    // 回单或交易明细不是银行来源时，清空回单号
                    if (!DataSourceEnum.FROMBANK.getValue().equals(dataEntity.getString("datasource"))
                            || !DataSourceEnum.FROMBANK.getValue().equals(transDetailDO.getString("datasource"))) {
                        logger.error("电子回单datasource=" + dataEntity.getString("datasource") + ",交易明细datasource=" + transDetailDO.getString("datasource"));
                        transDetailDO.set("receiptno", null);
                    }
                    transDetailList.add(transDetailDO);
                }
            }
        }
        // Deletes the match entry rows of every receipt reset above, in one batch on the TMC
        // route.
        String sql = "delete from t_bei_matchdetailentry where fid =? ";
        DB.executeBatch(DBRouteConst.TMC, sql, deleteElecIds);

        SaveServiceHelper.save(dataEntities);

        // Transaction details are saved after the receipts, as a separate batch.
        SaveServiceHelper.save(transDetailList.toArray(new DynamicObject[0]));
    }
}
