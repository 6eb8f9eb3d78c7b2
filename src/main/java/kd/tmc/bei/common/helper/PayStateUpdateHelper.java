/*
 * Sets or reads the flag that marks bank bills as having a payment status change in progress.
 * Change bills are grouped by source entity and the source bill ids from their entry rows are
 * collected. Each source entity is then loaded, flagged and saved separately. The read side checks
 * the saved flag of one bill.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 付款状态变更：变更单提交至审核完成期间，其来源银行单据标记为“付款状态变更中”（isupdatingstatus）
 */
public class PayStateUpdateHelper {

    private static final String UPDATING_STATUS = "isupdatingstatus";

    /**
     * 设置变更单各分录来源单据的变更中标记
     *
     * @param updateBills 付款状态变更单（sourcetype 来源单据实体，entrys.e_sourcebillid 来源单据id）
     * @param status      1 变更中，0 否
     */
    public static void setIsUpdatingStatus(DynamicObject[] updateBills, String status) {
        // Grouping by sourcetype is needed because each group is loaded with its own entity name;
        // one save is issued per source entity.
        Map<String, List<DynamicObject>> billsBySourceType = Arrays.stream(updateBills)
                .collect(Collectors.groupingBy(bill -> bill.getString("sourcetype")));
        for (Map.Entry<String, List<DynamicObject>> entry : billsBySourceType.entrySet()) {
            List<Long> sourceIds = new ArrayList<>(16);
            for (DynamicObject bill : entry.getValue()) {
                // Several entries pointing at the same source bill are harmless, since the in
                // filter loads that bill once.
                bill.getDynamicObjectCollection("entrys").forEach(row -> sourceIds.add(row.getLong("e_sourcebillid")));
            }
            // Only id and the flag are loaded, and the status text is written exactly as given,
            // such as 1 or 0.
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load(entry.getKey(), "id," + UPDATING_STATUS,
                    new QFilter[]{new QFilter("id", "in", sourceIds)});
            for (DynamicObject sourceBill : sourceBills) {
                sourceBill.set(UPDATING_STATUS, status);
            }
            SaveServiceHelper.save(sourceBills);
        }
    }

    /**
     * 银行单据是否有未完成的付款状态变更（按已保存的数据判断）
     */
    public static boolean isUpdatingStatus(DynamicObject bill, String entityName) {
        DynamicObject stored = QueryServiceHelper.queryOne(entityName, UPDATING_STATUS,
                new QFilter("id", "=", bill.getPkValue()).toArray());
        // A bill with no saved row counts as not updating. The answer reflects the database, not
        // unsaved changes on the passed bill.
        return stored != null && stored.getBoolean(UPDATING_STATUS);
    }
}
