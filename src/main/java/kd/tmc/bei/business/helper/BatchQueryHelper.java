package kd.tmc.bei.business.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按主键分批查询，避免 in 条件过长
 */
public class BatchQueryHelper {

    /** 单批次主键数量 */
    private static final int BATCH_SIZE = 1000;

    /**
     * 分批查询
     *
     * @param ids        主键集合
     * @param entityName 实体标识
     * @param idField    主键字段
     * @param fields     查询字段，逗号分隔
     * @param filter     附加过滤条件，可为空；每批共用且不被修改
     * @return 各批查询结果合并后的平铺行
     */
    public static List<DynamicObject> batchQuery(List<Object> ids, String entityName, String idField, String fields, QFilter filter) {
        List<DynamicObject> result = new ArrayList<>(ids.size());
        // Consecutive batches of at most 1000, e.g. 2500 ids give 1000, 1000 and 500. Empty ids
        // run no query and return an empty list.
        for (List<Object> part : Lists.partition(ids, BATCH_SIZE)) {
            QFilter idFilter = new QFilter(idField, "in", part);
            // The extra filter is shared by every batch. Rows returned by more than one batch are
            // not deduplicated.
            QFilter[] filters = filter == null ? new QFilter[]{idFilter} : new QFilter[]{idFilter, filter};
            result.addAll(QueryServiceHelper.query(entityName, fields, filters));
        }
        return result;
    }
}
