/*
 * Looks up, through the BOTP tracker, which source bills a given target bill was pushed from.
 * getBotpRtansDetails keeps only sources whose entity is one of the four transaction-detail
 * entities and merges their ids. getSrcBillByDestBill returns the ids for a single named source
 * entity.
 */
package kd.tmc.bei.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 资金单据与交易明细之间的BOTP关系查询
 */
public class CasBotpHelper {

    /** 作为资金单据源单的交易明细实体 */
    private static final List<String> DETAIL_ENTITIES = Arrays.asList("bei_transdetail", "bei_transdetail_cas", "bei_intelpay", "bei_intelrec");

    /**
     * 查询资金单据由哪些交易明细下推生成
     *
     * @param billId   资金单据id
     * @param billType 资金单据实体标识
     * @return 交易明细id，无关系时为空集合
     */
    public static Set<Long> getBotpRtansDetails(Long billId, String billType) {
        Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills(billType, new Long[]{billId});
        Set<Long> detailIds = new HashSet<>(4);
        if (srcBills != null) {
            srcBills.forEach((entity, ids) -> {
                // Ids from any other source entity are ignored, and ids repeated across the four
                // entities collapse in the set.
                if (DETAIL_ENTITIES.contains(entity)) {
                    detailIds.addAll(ids);
                }
            });
        }
        return detailIds;
    }

    /**
     * 查询目标单据在指定源单实体上的源单
     *
     * @param destBillId     目标单据id
     * @param destEntityName 目标单据实体标识
     * @param srcEntityName  源单实体标识
     * @return 源单id，无关系时为空集合
     */
    public static Set<Long> getSrcBillByDestBill(Long destBillId, String destEntityName, String srcEntityName) {
        Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills(destEntityName, new Long[]{destBillId});
        if (srcBills == null || srcBills.get(srcEntityName) == null) {
            // Returns a new empty set when the tracker gives no map or has no entry for that
            // source entity.
            return new HashSet<>(0);
        }
        // The set held in the tracker's map is returned without copying.
        return srcBills.get(srcEntityName);
    }
}
