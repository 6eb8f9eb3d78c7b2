package kd.sdk.tmc.bei.extpoint.transdetail;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：交易明细下载时按银行返回的扩展数据填充字段
 */
public interface IFillTransDetail {

    /**
     * @param transDetail 待保存的交易明细
     * @param extData     银行返回的该笔明细扩展数据
     */
    void fillExtData(DynamicObject transDetail, String extData);
}
