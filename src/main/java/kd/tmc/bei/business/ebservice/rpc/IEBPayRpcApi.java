/*
 * Declares the payment RPC operations: syncing payment bill status, listing bank logins, pushing
 * one or many bank accounts, and downloading transaction details.
 */
package kd.tmc.bei.business.ebservice.rpc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;

/**
 * Four operations return plain strings, while downTransDetails takes and returns typed beans.
 */
public interface IEBPayRpcApi {

    /**
     * 同步支付单状态
     */
    String sync(String entityName, String jsonParam);
    
    /**
     * 获取登录列表
     */
    String getBankLoginList(DynamicObject bankAcct);
    
    /**
     * 银行账户同步给银企联
     * @param isDelete 是否失效
     */
    String syncBankAcct(DynamicObject bankAcct, boolean isDelete);
    
    /**
     * 银行账户同步给银企联（支持批量）
     * @param isDelete 是否失效
     */
    String syncBankAccts(List<DynamicObject> bankAccts, boolean isDelete);
    
    /**
     * 流水下载
     */
    TransDetailResult downTransDetails(DetailQueryInfo detailQueryInfo);

}
