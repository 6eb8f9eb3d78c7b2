package kd.tmc.bei.business.ebservice.service.update;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.ebservice.request.PayStatusRequestBuilder;
import kd.tmc.bei.business.ebservice.service.pay.AbstractBankBillService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

/**
 * Corrects the pay state of the payments of one bill by hand (payment state change bill). The
 * target states come keyed by payment id (the bill id for a bank pay bill, else the entry id):
 * TS is sent as modifyStatus 12 (signed for), TF as 13 (refused). The answer, built from the
 * request by UpdateStateServiceExecutor, has the shape BankPayService describes; the payments get
 * their new state, with the change bill's reason as the bank message, and are flagged as updated by
 * hand, and the bill is no longer updating.
 */
public abstract class AbstractBankUpdateService extends AbstractBankBillService<EBResult> {

    /**
     * Keys are payment ids (the bill id for a pay bill, else the entry id), compared with each
     * row's id.
     */
    private final Map<Long, String> updateStatusMap;
    private final EBResult result = new EBResult();
    private Map<String, DynamicObject> rows;

    protected AbstractBankUpdateService(List<DynamicObject> bills, DynamicObject entry, Map<Long, String> updateStatusMap) {
        super(bills, entry);
        this.updateStatusMap = updateStatusMap;
        // The result always carries the first bill's id.
        result.setBankBillId((Long) bills.get(0).getPkValue());
        result.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    @Override
    public boolean validate() {
        // Payments missing from the map are left alone. An empty map sends no request and leaves
        // the result a success.
        rows = getPayRowMap(row -> updateStatusMap.containsKey(row.getLong("id")));
        return !rows.isEmpty();
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        List<PayStatusDetail> details = rows.entrySet().stream().map(e -> {
            String aimStatus = updateStatusMap.get(e.getValue().getLong("id"));
            PayStatusDetail detail = new PayStatusDetail();
            // detailSeqID is the row-map key, the same id the pay request sent.
            detail.setDetailSeqID(e.getKey());
            // Any target state other than TS or TF leaves modifyStatus unset.
            if (BeBillStatusEnum.TS.getValue().equals(aimStatus)) {
                detail.setModifyStatus(12);
            } else if (BeBillStatusEnum.TF.getValue().equals(aimStatus)) {
                detail.setModifyStatus(13);
            }
            // Runs one query per payment.
            detail.setUpdateReason(getReason(e.getValue()));
            return detail;
        }).collect(Collectors.toList());
        return new PayStatusRequestBuilder(getDataSource(getBatchSeqId(), null), details);
    }

    /**
     * 付款的变更原因：审核的付款状态变更单（bei_updatestate）上这笔付款的原因（银行付款单按来源单据id，其他按来源分录id），
     * 没有时为通用说明
     */
    private String getReason(DynamicObject row) {
        // Pay bills are matched by the change bill's source bill id, other bills by the source
        // entry id.
        String rowProp = isPayBill() ? "entrys.e_sourcebillid" : "entrys.sourceentryid";
        // Takes only audited change bills (status C) and, with "id desc" and a limit of 1, the one
        // with the highest id.
        DynamicObjectCollection changes = QueryServiceHelper.query("bei_updatestate", "entrys.reason as reason",
                new QFilter[]{new QFilter("sourcetype", "=", entityName), new QFilter("billstatus", "=", "C"),
                        new QFilter(rowProp, "=", row.getPkValue())}, "id desc", 1);
        // A blank reason falls back to the general text.
        if (!changes.isEmpty() && EmptyUtil.isNotEmpty(changes.get(0).getString("reason"))) {
            return changes.get(0).getString("reason");
        }
        return ResManager.loadKDString("付款状态已手工修改。", "AbstractBankUpdateService_0", "tmc-bei-business");
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Passing null keeps the state of payments the answer leaves out.
        applyAnswer(resultBody, rows, null);
        rows.values().forEach(row -> row.set("isupdatestate", Boolean.TRUE));
        // Cleared only on success. After an error the bill is not saved, so it keeps its updating
        // flag.
        bills.forEach(bill -> bill.set("isupdatingstatus", Boolean.FALSE));
        saveBills();
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Nothing is saved, so payment states are unchanged.
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
    }

    @Override
    public EBResult getEBResult() {
        return result;
    }
}
