/*
 * Adds only a constructor, passing one bill, the chosen entry and the target states by payment id
 * to the base update flow.
 */
package kd.tmc.bei.business.ebservice.service.update;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行上划单一条分录手工修改付款状态
 */
public class BankTransUpUpdateService extends AbstractBankUpdateService {

    public BankTransUpUpdateService(DynamicObject bill, DynamicObject entry, Map<Long, String> updateStatusMap) {
        super(Collections.singletonList(bill), entry, updateStatusMap);
    }
}
