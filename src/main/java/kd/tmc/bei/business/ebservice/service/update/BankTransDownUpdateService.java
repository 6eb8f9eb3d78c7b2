/*
 * Adds only a constructor: one bill, no entry, and the target states by payment id, handed to the
 * base update flow.
 */
package kd.tmc.bei.business.ebservice.service.update;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行下拨单手工修改付款状态
 */
public class BankTransDownUpdateService extends AbstractBankUpdateService {

    public BankTransDownUpdateService(DynamicObject bill, Map<Long, String> updateStatusMap) {
        super(Collections.singletonList(bill), null, updateStatusMap);
    }
}
