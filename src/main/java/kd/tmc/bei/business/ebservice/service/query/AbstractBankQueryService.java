package kd.tmc.bei.business.ebservice.service.query;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.request.QueryPayRequestBuilder;
import kd.tmc.bei.business.ebservice.service.pay.AbstractBankBillService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * Queries the results of one bank batch (the batch id of the first bill) and writes them onto the
 * payments sent: unsent payments (OP) are never queried, and payments already finished (SF, TS,
 * TF) only by a forced query. A payment the bank no longer reports becomes NC; an answer with no
 * details means the bank does not know the batch (UNKNOWN_BATCH). The answer is described at
 * BankPayQueryService.
 */
public abstract class AbstractBankQueryService extends AbstractBankBillService<EBResult> {

    /**
     * Payments in these states are only queried again when the query is forced.
     */
    private static final List<String> FINISHED = Arrays.asList(BeBillStatusEnum.SF.getValue(),
            BeBillStatusEnum.TS.getValue(), BeBillStatusEnum.TF.getValue());

    private final boolean isForceQuery;
    private final EBResult result = new EBResult();
    private Map<String, DynamicObject> rows;

    protected AbstractBankQueryService(List<DynamicObject> bills, DynamicObject entry, boolean isForceQuery) {
        super(bills, entry);
        this.isForceQuery = isForceQuery;
        // The result always carries the first bill's id. An empty bills list throws here.
        result.setBankBillId((Long) bills.get(0).getPkValue());
        // Stays SUCCESS unless an error or rollback replaces it, including when validate finds
        // nothing to query.
        result.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    /**
     * Nothing to query (no payment to query or no batch) leaves the result a success.
     */
    @Override
    public boolean validate() {
        rows = getPayRowMap(row -> {
            String state = getState(row);
            // Example: an OS, BP, NC or OF payment is always queried, a TS payment only when
            // forced, and an OP payment never.
            return !BeBillStatusEnum.OP.getValue().equals(state) && (isForceQuery || !FINISHED.contains(state));
        });
        // Needs both a payment to query and a non-empty batch id, otherwise no request is sent.
        return !rows.isEmpty() && EmptyUtil.isNotEmpty(getBatchSeqId());
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // A query sends only the batch id, so no details are passed.
        return new QueryPayRequestBuilder(getDataSource(getBatchSeqId(), null));
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Rows the bank no longer reports become NC. A false return means the answer had no
        // details.
        if (!applyAnswer(resultBody, rows, BeBillStatusEnum.NC.getValue())) {
            result.setStatusCode(EBResultStatusCode.ERROR);
            result.setErrCode(new EBBizErrorCode().UNKNOWN_BATCH());
            result.setErrMsg(result.getErrCode().getMessage());
            // Returns before saving, so bills are not saved for an unknown batch.
            return;
        }
        saveBills();
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Row states stay as they are and nothing is saved.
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
