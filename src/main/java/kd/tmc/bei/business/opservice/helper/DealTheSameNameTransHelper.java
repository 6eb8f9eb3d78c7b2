/*
 * When rule matching is cancelled for a cash bill, picks out the same-name-account transactions
 * among the given details and undoes what they caused. A detail counts when its counterparty name
 * equals its own account's opening organisation name or account name, its counterparty account
 * number exists in bd_accountbanks, and both accounts belong to the same company. For each such
 * detail, BOTP tracking leads to its target bills, and from those bills back to source details on
 * both the pay side and the receive side. Accounted details on both sides are reset to pending.
 * The cash bills generated from the opposite-side details are then removed with the deletework
 * operation in a new transaction.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DealTheSameNameTransHelper {

    private static Log logger = LogFactory.getLog(DealTheSameNameTransHelper.class);

    /**
     * 取消 规则匹配 期望冲销同名户交易
     */
    public static void dealCancleRuleSameNameTrans(List<DynamicObject> details, String entityName) {
        String botpDetailEntityName = "";//还原应收/付的明细实体
        String otherBotpDetailEntityName = "";//删除工作台的实体


        // Example: "CAS_PAYBILL" also matches because the check ignores case, so bei_intelpay
        // details are restored and bei_intelrec bills are deleted; any other name, null included,
        // takes the else branch.
        if("cas_paybill".equalsIgnoreCase(entityName)) {
            botpDetailEntityName = "bei_intelpay";
            otherBotpDetailEntityName = "bei_intelrec";
        } else {
            botpDetailEntityName = "bei_intelrec";
            otherBotpDetailEntityName = "bei_intelpay";
        }
        // The ids from details are reloaded as the restored detail entity, so they must be
        // ids of that entity.
        List<Long> detailIds = details.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Full objects are loaded so the filter can read oppunit, oppbanknumber and the nested
        // accountbank fields.
        DynamicObject[] thisDetails = BusinessDataServiceHelper.load(detailIds.toArray(), MetadataServiceHelper.getDataEntityType(botpDetailEntityName));
        //过滤同名户交易
        Set<DynamicObject> filterThisDetails = filterTheSameNameTrans(thisDetails);
        // With no same-name transaction, nothing is restored and nothing is deleted.
        if(CollectionUtils.isEmpty(filterThisDetails)) {
            return;
        }
        // Ids are gathered across all details so that the bills are deleted in a single pass after
        // the loop.
        Set<Long> otherDetailIds = new HashSet<>();
        for(DynamicObject thisDetail : filterThisDetails) {
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(botpDetailEntityName, new Long[]{(Long)thisDetail.getPkValue()});
            // A detail with no target bills is skipped; the other details are still restored.
            if(CollectionUtils.isEmpty(targetBills)) {
                continue;
            }
            // Ids from every target entity type are merged into one set, so a bill reached twice
            // is handled once.
            Set<Long> bizBillIds = targetBills.entrySet().stream().map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toSet());
            for(Long bizBillId : bizBillIds) {
                // Each bill id is looked up under the target entity it came from.
                String targetEntityName = targetBills.entrySet().stream().filter(e -> e.getValue().contains(bizBillId)).map(Map.Entry::getKey).findFirst().orElseGet(() -> null);
                // Tracing back can return details other than thisDetail; every detail linked to
                // the same bill is reset together.
                Set<Long> detailSet = CasBotpHelper.getSrcBillByDestBill(bizBillId, targetEntityName, botpDetailEntityName);
                if(!CollectionUtils.isEmpty(detailSet)) {
                    updateDetail(detailSet, botpDetailEntityName);
                }
                // Opposite-side details are reset as well, and their ids are kept so that the
                // bills generated from them can be deleted.
                Set<Long> otherDetailSet = CasBotpHelper.getSrcBillByDestBill(bizBillId, targetEntityName, otherBotpDetailEntityName);
                if(!CollectionUtils.isEmpty(otherDetailSet)) {
                    updateDetail(otherDetailSet, otherBotpDetailEntityName);
                    otherDetailIds.addAll(otherDetailSet);
                }
            }
        }
        // The deletion runs in its own new transaction, apart from any transaction the caller
        // holds.
        try (TXHandle tx = TX.requiresNew()){
            deleteOtherDetailCasBill(otherBotpDetailEntityName, otherDetailIds);
        }
    }

    /**
     * Only target bills of cas_paybill and cas_recbill are deleted; target bills of any other
     * entity type found for these details are left alone.
     */
    private static void deleteOtherDetailCasBill(String otherBotpDetailEntityName, Set<Long> otherDetailIds) {
        if(otherDetailIds.size() > 0) {
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(otherBotpDetailEntityName, otherDetailIds.toArray(new Long[0]));
            if(CollectionUtils.isEmpty(targetBills)) {
                return;
            }
            HashSet<Long> payBillids = targetBills.get("cas_paybill");
            if(null != payBillids && payBillids.size() > 0) {
                OperationServiceHelper.executeOperate("deletework", "cas_paybill", payBillids.toArray(new Long[0]), OperateOption.create());
            }
            HashSet<Long> recBillids = targetBills.get("cas_recbill");
            if(null != recBillids && recBillids.size() > 0) {
                OperationServiceHelper.executeOperate("deletework", "cas_recbill", recBillids.toArray(new Long[0]), OperateOption.create());
            }
        }
    }

    /**
     * Loads the given ids as entityName and resets only the details whose receredtype is
     * ACCOUNTED: it sets them to Pending, marks them not reconciled, clears the reconciliation
     * bill type, number and way, and calls AutoMatchHelper.deleteRecedBillEntry on each.
     */
    public static void updateDetail(Set<Long> detailSet, String entityName) {
        DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(detailSet.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        Arrays.stream(thisSrcDetails).filter(o -> ReceredtypeEnum.ACCOUNTED.getValue().equals(o.getString("receredtype"))).forEach(v -> {
            v.set("receredtype", ReceredtypeEnum.Pending.getValue());
            v.set("isreced", "0");
            v.set("recedbilltype", null);
            v.set("recedbillnumber", null);
            v.set("receredway", null);
            AutoMatchHelper.deleteRecedBillEntry(v);
        });
        try (TXHandle tx = TX.requiresNew()){
            // All loaded details are saved, including those left unchanged, in a new transaction
            // of their own.
            SaveServiceHelper.save(thisSrcDetails);
        }
    }


    /**
     * 过滤出同名户交易，并且本方账户与对方账户所属组织相同的
     */
    private static Set<DynamicObject> filterTheSameNameTrans(DynamicObject[] thisSrcDetail) {

        // First stage: a name match on either the opening organisation name or the account name is
        // enough.
        Set<DynamicObject> sameNameTransList = Arrays.stream(thisSrcDetail)
                .filter(v -> v.getString("oppunit")
                        .equals(v.getDynamicObject("accountbank").getDynamicObject("openorg").getString("name")) ||
                        v.getString("oppunit").equals(v.getDynamicObject("accountbank").getString("acctname")))
                .collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(sameNameTransList)) {
            // Returns null when no candidates are left.
            return null;
        }
        // Second stage: a counterparty account number is needed to look up the company that owns
        // it.
        Set<DynamicObject> dynamicObjects = sameNameTransList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("oppbanknumber"))).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        // 比对本方账户和对方账户的所属组织是否一样
        DynamicObjectCollection acctDynamics = QueryServiceHelper.query("bd_accountbanks", "id,bankaccountnumber,company.id",
                new QFilter[]{new QFilter("bankaccountnumber", "in", dynamicObjects.stream().map(a -> a.getString("oppbanknumber")).collect(Collectors.toSet()))});
        // Maps each counterparty account number to its company; if the same number appears in
        // several rows, the last row read wins.
        Map<String, Long> companyIdByOppAcctNo = new HashMap<>(dynamicObjects.size());
        acctDynamics.forEach(e -> companyIdByOppAcctNo.put(e.getString("bankaccountnumber"), e.getLong("company.id")));

        DynamicObjectCollection thisAccts = QueryServiceHelper.query("bd_accountbanks", "id,bankaccountnumber,company.id",
                new QFilter[]{new QFilter("id", "in", dynamicObjects.stream().map(a -> a.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet()))});
        if(CollectionUtils.isEmpty(thisAccts)) {
            return null;
        }


        // The final filter keeps a detail only when its counterparty account is known and has the
        // same company id as its own account, for example 100 and 100; counterparty numbers not
        // found in bd_accountbanks are dropped.
        Map<Long, Long> companyIdByAcctId = new HashMap<>(thisAccts.size());
        thisAccts.forEach(e -> companyIdByAcctId.put(e.getLong("id"), e.getLong("company.id")));

        // 对方账号不在银行账户中的交易不参与比对
        return dynamicObjects.stream().filter(e -> companyIdByOppAcctNo.get(e.getString("oppbanknumber")) != null
                && companyIdByOppAcctNo.get(e.getString("oppbanknumber")).compareTo(companyIdByAcctId.get(e.getDynamicObject("accountbank").getLong("id"))) == 0).collect(Collectors.toSet());


    }



}
