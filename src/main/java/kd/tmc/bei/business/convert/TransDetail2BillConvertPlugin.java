/*
 * After conversion, completes each target bill from the bei_transdetail record named by its
 * sourcebillid. It sets payflag to the first cas_paymentidentify record of type "1". When the
 * detail's counterparty account number matches a bd_accountbanks record, it puts that account into
 * the first row of the entrys collection. Targets whose detail cannot be loaded are left as
 * converted.
 */
package kd.tmc.bei.business.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TransDetail2BillConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().getName());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject upBill = entity.getDataEntity();
            Long sourceId = upBill.getLong("sourcebillid");
            DynamicObject transDetail = BusinessDataServiceHelper.loadSingle(sourceId, "bei_transdetail");
            if (transDetail == null) {
                continue;
            }

            // The query does not depend on the bill, so every target gets the same first record,
            // and the query reruns for each target.
            DynamicObject[] payFlag= BusinessDataServiceHelper.load("cas_paymentidentify", "id", new QFilter[]{new QFilter("type" ,"=", "1")});
            if (payFlag != null && payFlag.length != 0) {
                upBill.set("payflag", payFlag[0]);
            }

            String oppbanknumber = transDetail.getString("oppbanknumber");
            if (StringUtils.isNotBlank(oppbanknumber)) {
                DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id",
                new QFilter[]{new QFilter("bankaccountnumber" ,"=",oppbanknumber)});
                // If several accounts share the number, only the first is used. It is reloaded in
                // full by id because the query fetched only the id.
                if (accounts != null && accounts.length > 0) {
                    DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(Long.valueOf(accounts[0].getLong("id")), "bd_accountbanks");
                    DynamicObjectCollection entries = upBill.getDynamicObjectCollection("entrys");
                    // Requires entrys to have at least one row, since get(0) on an empty
                    // collection throws.
                    entries.get(0).set("subacct", sonAcct);
                }
            }
        }
    }
}
