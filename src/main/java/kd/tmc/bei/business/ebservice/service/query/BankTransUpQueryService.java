/*
 * Queries one entry of a transfer-up bill: the bill is wrapped in a one-element list and the entry
 * handed to the base class.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行上划单一条分录的付款结果查询：按分录下级账户及单据流水号查询，应答见 BankPayQueryService
 */
public class BankTransUpQueryService extends AbstractBankQueryService {

    public BankTransUpQueryService(DynamicObject bill, DynamicObject entry, boolean isForceQuery) {
        super(Collections.singletonList(bill), entry, isForceQuery);
    }
}
