/*
 * Adds or removes the bills matched to transaction details, then recomputes each detail's header
 * fields from the recedbillentry rows that remain. Infos are grouped by detail id, and all details
 * are loaded in one query that includes the match field keys. They are changed in memory and saved
 * together at the end. Only Boolean.TRUE under DOEXECUTE executes; otherwise matching entries are
 * removed.
 */
package kd.tmc.bei.business.service.tcc;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 自动勾对分支（bei_automatch / matchdetail）：交易明细记下或去掉勾对的业务单据。
 * try 即写入，随调用方事务提交或回滚；confirm、cancel 无额外动作。
 */
public class AutoMatchDetailTCCService {

    public void doTry(CommonParam param) {
        List<AutoMatchInfoParam> infoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
        boolean doExecute = Boolean.TRUE.equals(param.get(AutoMatchServiceHelper.DOEXECUTE));
        String receredWay = param.getString(AutoMatchServiceHelper.RECEREDWAY);
        Map<?, ?> ruleNameMap = (Map<?, ?>) param.get(AutoMatchServiceHelper.RULENAME);
        // groupingBy rejects a null key, so every info must carry a transaction detail id. Several
        // infos for one detail end up in one list and are applied in order.
        Map<Long, List<AutoMatchInfoParam>> byDetail = infoList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id,billno,recedbillnumber,recedbilltype,receredtype,receredway,isreced,smartmatch,rulename,"
                        + String.join(",", AutoMatchHelper.getMatchFieldKeys()),
                new QFilter("id", "in", byDetail.keySet()).toArray());
        for (DynamicObject detail : details) {
            DynamicObjectCollection entries = detail.getDynamicObjectCollection("recedbillentry");
            // Every loaded detail came from the keys of byDetail, so this lookup always finds a
            // list; an id with no stored detail is simply not touched.
            for (AutoMatchInfoParam info : byDetail.get(detail.getLong("id"))) {
                if (doExecute) {
                    AutoMatchHelper.setRecedBillEntry(detail, info.getRecedBillType(), info.getRecedBillNumber(), info.getRecedBillId(),
                            info.getRecedBillEntryId() == null ? 0L : info.getRecedBillEntryId(), info.getAmtType(), info.getAmount());
                } else {
                    // An entry is removed only when bill type, bill id and entry id all match. A
                    // missing entry id is read as 0, the same default the execute path stores.
                    long entryId = info.getRecedBillEntryId() == null ? 0L : info.getRecedBillEntryId();
                    entries.removeIf(e -> info.getRecedBillType().equals(e.getString("e_recedbilltype"))
                            && info.getRecedBillId() == e.getLong("e_recedbillid") && entryId == e.getLong("e_recedbillentryid"));
                }
            }
            // With no entries left, the detail falls back to pending and unmatched; rulename keeps
            // its current value.
            if (entries.isEmpty()) {
                detail.set("recedbillnumber", "");
                detail.set("recedbilltype", "");
                detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                detail.set("receredway", "");
                detail.set("isreced", false);
                detail.set("smartmatch", "");
                continue;
            }
            // Otherwise the header is rebuilt from the remaining entries: their bill numbers
            // joined with commas, and the bill type of the first entry.
            detail.set("recedbillnumber", String.join(",", AutoMatchHelper.getRecedBillNumber(new DynamicObject[]{detail})));
            detail.set("recedbilltype", entries.get(0).getString("e_recedbilltype"));
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            detail.set("isreced", true);
            // Way, smart-match status and rule name are written only when executing. Undoing one
            // of two matched bills therefore keeps the values these fields already hold.
            if (doExecute) {
                detail.set("receredway", receredWay);
                if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredWay)) {
                    detail.set("smartmatch", MatchStatusEnum.SMARTMATCH.getValue());
                }
                if (ruleNameMap != null && ruleNameMap.get(detail.getPkValue()) != null) {
                    detail.set("rulename", ruleNameMap.get(detail.getPkValue()));
                }
            }
        }
        SaveServiceHelper.save(details);
    }

    public void doConfirm(CommonParam param) {
    }

    public void doCancel(CommonParam param) {
    }
}
