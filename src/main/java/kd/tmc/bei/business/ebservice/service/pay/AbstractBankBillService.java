package kd.tmc.bei.business.ebservice.service.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * Base of the services that pay bank bills, query their results and correct their pay state.
 * A bank pay bill (bei_bankpaybill) is one payment; agent-pay and down-transfer bills pay one
 * payment per row of "entrys"; an up-transfer bill pays each entry from its own sub-account, so
 * its services serve one entry. Each payment is one detail of a bank batch, its detailSeqID the
 * id of the bill (pay bill) or of the entry; the bank's answer (see BankPayService) gives each
 * detail's state, written onto the payment, after which the bills are saved.
 */
public abstract class AbstractBankBillService<R> implements IEBService<R> {

    /**
     * 付款明细状态的汇总顺序：有在途明细时单据取第一个在途状态
     */
    private static final List<String> SUM_ORDER = Arrays.asList(BeBillStatusEnum.NC.getValue(),
            BeBillStatusEnum.BP.getValue(), BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.OF.getValue(),
            BeBillStatusEnum.OP.getValue(), BeBillStatusEnum.SF.getValue());

    protected final List<DynamicObject> bills;
    /**
     * 上划单当前处理的分录，其他单据为空
     */
    protected final DynamicObject entry;
    protected final String entityName;

    protected AbstractBankBillService(List<DynamicObject> bills, DynamicObject entry) {
        // The list is copied so the caller's later changes do not reach this service; get(0) fails
        // on an empty list, so at least one bill is required.
        this.bills = new ArrayList<>(bills);
        this.entry = entry;
        this.entityName = bills.get(0).getDynamicObjectType().getName();
    }

    /**
     * 单据记录批次流水号的字段：银行付款单有专门字段，其他单据记在流水号中
     */
    public static String getBatchProp(String entityName) {
        // Example: bei_bankpaybill reads batchseqid; bei_banktransupbill and every other bill read
        // serialnumber.
        return "bei_bankpaybill".equals(entityName) ? "batchseqid" : "serialnumber";
    }

    protected boolean isPayBill() {
        return "bei_bankpaybill".equals(entityName);
    }

    protected String getBatchSeqId() {
        return bills.get(0).getString(getBatchProp(entityName));
    }

    /**
     * 单据的付款明细：银行付款单即单据本身，其他单据为分录（上划单只取当前分录）
     */
    protected List<DynamicObject> getPayRows(DynamicObject bill) {
        if (isPayBill()) {
            return Collections.singletonList(bill);
        }
        // A null entry means all entries of the bill; up-transfer services always pass one entry.
        return entry != null ? Collections.singletonList(entry) : bill.getDynamicObjectCollection("entrys");
    }

    /**
     * 满足条件的付款明细，按 detailSeqID（单据或分录id）索引
     */
    protected Map<String, DynamicObject> getPayRowMap(Predicate<DynamicObject> filter) {
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : getPayRows(bill)) {
                if (filter.test(row)) {
                    // The pk as a string matches the detailSeqID strings in the answer; a repeated
                    // pk keeps the last row.
                    rows.put(row.getPkValue().toString(), row);
                }
            }
        }
        return rows;
    }

    protected String getState(DynamicObject row) {
        return row.getString(isPayBill() ? "bankpaystate" : "status");
    }

    protected void setState(DynamicObject row, String state) {
        row.set(isPayBill() ? "bankpaystate" : "status", state);
        // paytime is stamped every time a pay bill is set to TS; entry rows have no paytime.
        if (isPayBill() && BeBillStatusEnum.TS.getValue().equals(state)) {
            row.set("paytime", DateUtils.getCurrentTime());
        }
    }

    /**
     * 付款账号：上划单为分录的下级账户，其他为单据的银行账户
     */
    protected String getAcctNo() {
        // An up-transfer entry with no sub-account, or a bill with no bank account, fails here.
        DynamicObject acct = entry != null ? entry.getDynamicObject("subacct") : bills.get(0).getDynamicObject("accountbank");
        return acct.getString("bankaccountnumber");
    }

    protected BankPayRequestDataSource getDataSource(String batchSeqId, List<PayDetail> payDetails) {
        return new BankPayRequestDataSource(bills.get(0), getAcctNo(), batchSeqId, payDetails);
    }

    /**
     * Writes the details of an answer onto the payments they name: state, bank message and the
     * bank's detail reference. Payments the answer does not name get unansweredState, unless it is
     * null. Returns false, changing nothing, when the answer has no details.
     */
    protected boolean applyAnswer(String resultBody, Map<String, DynamicObject> rows, String unansweredState) {
        // An answer without a details array, or with an empty one, returns false before any
        // payment is touched.
        JSONArray details = JSON.parseObject(resultBody).getJSONArray("details");
        if (details == null || details.isEmpty()) {
            return false;
        }
        Set<String> answered = new HashSet<>(details.size());
        for (int i = 0; i < details.size(); i++) {
            JSONObject detail = details.getJSONObject(i);
            String detailSeqId = detail.getString("detailSeqID");
            DynamicObject row = rows.get(detailSeqId);
            // A detail naming a payment outside rows is ignored and does not count as answered.
            if (row == null) {
                continue;
            }
            answered.add(detailSeqId);
            String state = toPayState(detail.getString("ebStatus"));
            // With no bank status the state is left as it was, but the message below is still
            // overwritten.
            if (state != null) {
                setState(row, state);
            }
            row.set("bankreturnmsg", detail.getString("ebStatusMsg"));
            String bankDetailSeqId = detail.getString("bankDetailSeqID");
            // An empty bank reference leaves any earlier one in place.
            if (EmptyUtil.isNotEmpty(bankDetailSeqId)) {
                // 银行明细号即交易明细的 payBankDetailSeqID，用于与交易明细勾对
                row.set(isPayBill() ? "statementrefno" : "bankcheckflag", bankDetailSeqId);
            }
        }
        if (unansweredState != null) {
            // Example: rows 1, 2 and 3, and the answer names 1 and 3, so only 2 gets
            // unansweredState.
            rows.entrySet().stream().filter(e -> !answered.contains(e.getKey()))
                    .forEach(e -> setState(e.getValue(), unansweredState));
        }
        return true;
    }

    /**
     * 银行状态对应的付款状态：成功 TS、失败 TF，无状态时不变（null），其他状态表示银行处理中 BP
     */
    protected static String toPayState(String ebStatus) {
        if (EmptyUtil.isEmpty(ebStatus)) {
            return null;
        }
        if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
            return BeBillStatusEnum.TS.getValue();
        }
        if (EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
            return BeBillStatusEnum.TF.getValue();
        }
        // Any other non-empty status, including names not known here, is treated as still in
        // progress.
        return BeBillStatusEnum.BP.getValue();
    }

    /**
     * 按分录状态汇总单据付款状态后保存单据
     */
    protected void saveBills() {
        if (!isPayBill()) {
            for (DynamicObject bill : bills) {
                // The summary covers every entry of the bill, including up-transfer entries this
                // service did not touch.
                Set<String> states = bill.getDynamicObjectCollection("entrys").stream()
                        .map(row -> row.getString("status")).collect(Collectors.toSet());
                bill.set("paystate", sumState(states));
            }
        }
        // Pay bills are saved without a summary, since their state is on the bill itself.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    /**
     * Entries that agree give their state; otherwise an entry not yet finished decides (first of
     * NC, BP, OS, OF, OP, SF), and a mix of TS and TF gives PS.
     */
    private static String sumState(Set<String> states) {
        // Examples: {TS} gives TS, {TS, BP} gives BP, {TS, TF} gives PS, and a bill with no
        // entries gives PS.
        if (states.size() == 1) {
            return states.iterator().next();
        }
        for (String state : SUM_ORDER) {
            if (states.contains(state)) {
                return state;
            }
        }
        // Also reached when two or more states outside SUM_ORDER mix, e.g. TS with TF.
        return BeBillStatusEnum.PS.getValue();
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankLogInfo(bills);
    }
}
