package kd.tmc.bei.business.ebservice.service.query;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行付款单付款结果查询。
 * <p>
 * The query request of every bank bill query service: header accNo is the paying account of the
 * batch (the parent account for link pay, see BankLinkPayQueryService), currency the currency
 * number, bizType "queryPay" ("queryLinkpay" for link pay); body batchSeqId. The bank answers with
 * the state of every detail of that batch, in the body BankPayService describes:
 * {"details": [{"detailSeqID", "ebStatus", "ebStatusMsg", "bankDetailSeqID"}]}; an empty or absent
 * details array means the bank does not know the batch.
 */
public class BankPayQueryService extends AbstractBankQueryService {

    /**
     * Bills of one batch. The result is keyed on the first bill. A forced query also rechecks SF,
     * TS and TF payments.
     */
    public BankPayQueryService(List<DynamicObject> bills, boolean isForceQuery) {
        super(bills, null, isForceQuery);
    }
}
