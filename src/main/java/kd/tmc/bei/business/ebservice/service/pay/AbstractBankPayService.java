/*
 * Drives one submission of bank bills through validate, beforeRequest, getRequestBuilder and then
 * one outcome handler, leaving the request builder and each payment's detail to subclasses.
 * beforeRequest fills sendRows and batchSeqId, which getRequestBuilder and handleEBException read,
 * so it has to run before them; rollback also copes with sendRows still unset. Every step adds
 * entries to the one result list that getEBResult returns.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.ebservice.SyncStatusInfoFactory;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * Sends the payments of one batch of bank bills. The payments still to send (state OP) are marked
 * OS under a new batch sequence id and saved before the request goes out. The bank's answer sets
 * their state; a refusal by the bank sets SF (submit failed), any other failure after sending OF
 * (outcome unknown), and a failure before sending puts them back to OP. The result is one
 * SyncStatusInfo per bill.
 */
public abstract class AbstractBankPayService extends AbstractBankBillService<List<SyncStatusInfo>> {

    private final boolean isBankPay;
    /**
     * Grows across validate and the later outcome handler and is never cleared.
     */
    private final List<SyncStatusInfo> result = new ArrayList<>();
    /**
     * 本批次发送的付款明细，标记为已提交后才有值
     */
    private Map<String, DynamicObject> sendRows;
    /**
     * Set in beforeRequest, written onto every bill and passed with the details as the request's
     * batch id.
     */
    private String batchSeqId;

    protected AbstractBankPayService(List<DynamicObject> bills, DynamicObject entry, boolean isBankPay) {
        super(bills, entry);
        this.isBankPay = isBankPay;
    }

    /**
     * 请求构造器
     */
    protected abstract IEBRequestBuilder createRequestBuilder(BankPayRequestDataSource dataSource);

    /**
     * 一笔付款（单据或分录）的付款明细
     */
    protected abstract PayDetail buildPayDetail(DynamicObject row);

    /**
     * 新的批次流水号
     */
    protected String nextBatchSeqId() {
        // 32 hex characters: a random UUID with its four hyphens removed, so each call gives a new
        // id.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * detailSeqID is the row's primary key as text; the payee fields arrive already resolved.
     */
    protected PayDetail newPayDetail(DynamicObject row, BigDecimal amount, String recAccNo, String recAccName, String recBankName) {
        PayDetail detail = new PayDetail();
        detail.setDetailSeqID(row.getPkValue().toString());
        // Rounds half-up to two places and prints without exponent, e.g. 1234.5 gives "1234.50"
        // and 0.125 gives "0.13"; a null amount throws here.
        detail.setAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        detail.setRecAccNo(recAccNo);
        detail.setRecAccName(recAccName);
        detail.setRecBankName(recBankName);
        return detail;
    }

    /**
     * 收款方为企业银行账户（bd_accountbanks）
     */
    protected PayDetail newPayDetail(DynamicObject row, BigDecimal amount, DynamicObject recAcct) {
        return newPayDetail(row, amount, recAcct.getString("bankaccountnumber"), recAcct.getString("acctname"),
                recAcct.getString("bank.name"));
    }

    /**
     * Bills with no payment in state OP are not sent and get an error result.
     */
    @Override
    public boolean validate() {
        // A bill stays if even one of its pay rows is OP; e.g. rows in OP and TS keep it, rows all
        // in OS drop it.
        String opState = BeBillStatusEnum.OP.getValue();
        for (Iterator<DynamicObject> it = bills.iterator(); it.hasNext(); ) {
            DynamicObject bill = it.next();
            if (getPayRows(bill).stream().noneMatch(row -> opState.equals(getState(row)))) {
                it.remove();
                addResults(Collections.singletonList(bill), EBResultStatusCode.ERROR, ResManager.loadKDString(
                        "付款状态不是准备提交，不能提交银行。", "AbstractBankPayService_0", "tmc-bei-business"));
            }
        }
        // False once every bill is dropped; the results then hold only those error entries.
        return !bills.isEmpty();
    }

    @Override
    public void beforeRequest() {
        // A fresh id on each call unless a subclass overrides nextBatchSeqId to reuse one.
        batchSeqId = nextBatchSeqId();
        Date now = DateUtils.getCurrentTime();
        // Rows are picked again here, not taken from validate; rows in any other state are left
        // out of the request.
        Map<String, DynamicObject> rows = getPayRowMap(row -> BeBillStatusEnum.OP.getValue().equals(getState(row)));
        for (DynamicObject bill : bills) {
            bill.set(getBatchProp(entityName), batchSeqId);
            bill.set("submittime", now);
            if (isPayBill()) {
                bill.set("submituser", RequestContext.get().getCurrUserId());
            }
        }
        // The old bank message is cleared so a message from an earlier try is not shown next to
        // the new OS state.
        for (DynamicObject row : rows.values()) {
            setState(row, BeBillStatusEnum.OS.getValue());
            row.set("bankreturnmsg", null);
        }
        sendRows = rows;
        // 发送前保存，防止重复提交
        saveBills();
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        List<PayDetail> details = sendRows.values().stream().map(this::buildPayDetail).collect(Collectors.toList());
        return createRequestBuilder(getDataSource(batchSeqId, details));
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Null as the state for rows missing from the answer, so they keep OS, whereas the query
        // service passes NC.
        applyAnswer(resultBody, sendRows, null);
        saveBills();
        // SUCCESS here means an answer was handled; each payment's own outcome is in its row
        // state.
        addResults(bills, EBResultStatusCode.SUCCESS, null);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // 银行拒绝受理为提交失败；应答处理异常时银行已受理，结果未知
        String state = e instanceof EBBizException ? BeBillStatusEnum.SF.getValue() : BeBillStatusEnum.OF.getValue();
        for (DynamicObject row : sendRows.values()) {
            setState(row, state);
            row.set("bankreturnmsg", errMsg);
        }
        saveBills();
        addResults(bills, EBResultStatusCode.ERROR, errMsg);
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // sendRows is null when beforeRequest never ran; nothing was marked OS or saved, so
        // nothing is undone.
        if (sendRows != null) {
            // Back to OP, so validate accepts these rows on the next submission.
            sendRows.values().forEach(row -> setState(row, BeBillStatusEnum.OP.getValue()));
            saveBills();
        }
        addResults(bills, EBResultStatusCode.ROLLBACK, errMsg);
    }

    /**
     * Gets the entries for the given bills from the factory, then sets status, message and
     * bank-pay flag on each; errMsg is null on success.
     */
    private void addResults(List<DynamicObject> resultBills, EBResultStatusCode statusCode, String errMsg) {
        for (SyncStatusInfo info : SyncStatusInfoFactory.createSyncStatusInfo(entityName, resultBills)) {
            info.setStatusCode(statusCode);
            info.setErrMsg(errMsg);
            info.setBankPay(isBankPay);
            result.add(info);
        }
    }

    @Override
    public List<SyncStatusInfo> getEBResult() {
        return result;
    }
}
