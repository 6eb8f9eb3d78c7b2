/*
 * Inherits every query step for transfer-down bills; only the constructor is defined.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行下拨单付款结果查询，应答见 BankPayQueryService
 */
public class BankTransDownQueryService extends AbstractBankQueryService {

    /**
     * entry is always passed as null.
     */
    public BankTransDownQueryService(List<DynamicObject> bills, boolean isForceQuery) {
        super(bills, null, isForceQuery);
    }
}
