/*
 * Reuses the base query flow unchanged; only a constructor is added.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行代发单付款结果查询，应答见 BankPayQueryService
 */
public class BankAgentQueryService extends AbstractBankQueryService {

    /**
     * isForceQuery lets already finished payments be queried again.
     */
    public BankAgentQueryService(List<DynamicObject> bills, boolean isForceQuery) {
        super(bills, null, isForceQuery);
    }
}
