/*
 * Runs a forced bank payment status query for audited bills before the operation's processing
 * step. getSelector adds the two fields that beforeProcess filters on. beforeProcess picks the
 * bills eligible for a query and passes them to the bank service with the force flag, and process
 * does nothing.
 */
package kd.tmc.bei.business.opservice.forcequery;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public abstract class ForceQueryService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("isupdatestate");
        selectors.add("billstatus");
        return selectors;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        // An empty batch does nothing, and the entity name of the first entity is used for the
        // whole batch.
        if(dataEntities.size() > 0) {
            String entityName = dataEntities.get(0).getDataEntity().getDataEntityType().getName();
            List<Long> idList;
            // For bank payment bills isupdatestate is read from the header, so audited bills not
            // already updating qualify. Other bills are checked in the database, and any with an
            // entry flagged isupdatestate are removed.
            if ("bei_bankpaybill".equals(entityName)) {
                idList = dataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                        .filter(o -> !o.getBoolean("isupdatestate") && BillStatusEnum.AUDIT.getValue().equals(o.getString("billstatus")))
                        .map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
            } else {
                idList = dataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                        .filter(o -> BillStatusEnum.AUDIT.getValue().equals(o.getString("billstatus")))
                        .map(o -> o.getLong("id")).collect(Collectors.toList());
                QFilter filter = new QFilter("id", "in", idList);
                filter = filter.and("entrys.isupdatestate", "=", true);
                DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id", filter.toArray());
                List<Long> updatingIds = bills.stream().map(o -> Long.parseLong(o.get("id").toString())).collect(Collectors.toList());
                idList.removeAll(updatingIds);
            }
            if (idList.size() > 0) {
                // Entities are matched back by id so queryPay receives the loaded objects, not
                // just their keys.
                List<DynamicObject> forceQueryDataList = dataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                        .filter(o -> idList.contains(o.getLong("id"))).collect(Collectors.toList());
                EBServiceFacadeFactory.getBankService().queryPay(forceQueryDataList, true);
            }
        }

    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

}
