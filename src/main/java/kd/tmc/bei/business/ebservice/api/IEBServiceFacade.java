package kd.tmc.bei.business.ebservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;

/**
 * Facade over the bank-enterprise channel: payments, status sync, transaction details, balances,
 * receipts, account sync and electronic balance reconciliation. Each method takes business objects
 * or a query param and returns the channel's result wrapper.
 */
public interface IEBServiceFacade {

    /**
     * 提交指令
     * @param paylist
     * @param isMerge
     * @return
     */
    List<SyncStatusInfo> pay(List<DynamicObject> paylist, boolean isMerge);

    /**
     * 支付查询
     * @param paylist
     * @param isMerge
     * @return
     */
    List<EBResult> queryPay(List<DynamicObject> paylist, boolean isMerge);

    /**
     * 更新凭证及登账状态
     * @param paylist
     * @param payIdList
     * @param idOidMap
     * @return
     */
    List<EBResult> updateStatus(DynamicObject[] paylist, List<Long> payIdList, Map<Long, Map<Long, String>> idOidMap);

    /**
     * 同步支付状态
     * @param syncType
     * @param sourceIds
     * @return
     */
    List<SyncStatusInfo> sync(String syncType, List<Long> sourceIds);

    /**
     * 同步交易明细，包括余额、电子回单信息
     * @param queryInfo
     * @return
     */
    TransDetailResult downTransDetails(DetailQueryInfo queryInfo, DynamicObject... bankAccounts);

    /**
     * 批量查询余额
     * @param queryInfo
     * @param bankAccounts
     * @return
     */
    BalanceResult queryBatchBalance(BalanceQueryInfo queryInfo, DynamicObject... bankAccounts);


    /**
     * 下载回单
     * @param queryParam
     * @return
     */
    ElecReceiptResult downReceipt(ReceiptQueryParam queryParam);

    /**
     * 获取指定银行账户的登录账号
     * @param bankAcct
     * @return
     */
    EBGetLoginListResult getBankLoginList(DynamicObject bankAcct);

    /**
     * 单个银行账户同步
     * @param bankAcct
     * @param isCreate true新增，false是修改
     * @return
     */
    EBResult syncBankAcct(DynamicObject bankAcct, boolean isCreate);

    /**
     * 批量同步银行账户
     * @param bankAcct
     * @param isCreate
     * @return
     */
    EBResult syncBankAccts(List<DynamicObject> bankAcct, boolean isCreate);


    /**
     * 电子对账余额查询
     * @param queryParam
     * @return
     */
    ElecBalanceResult queryElecBalance(ElecBalanceQueryParam queryParam);


    /**
     * 电子对账余额匹配
     * @param bankAcct
     * @param isSubmit
     * @return
     */
    ElecBalanceResult matchElecBalance(DynamicObject bankAcct, Boolean isSubmit);

    /**
     * Downloads electronic statements for the accounts and period given in the param.
     */
    ELecStatementResult downElecStatement(ElecStatementPram queryParam);


    /**
     * 电子对账余额查询
     * @param queryParam
     * @return
     */
    ElecBalanceResult queryElecBalanceAcc(ElecBalanceAccQueryParam queryParam);


    /**
     * Submits a balance reconciliation for a month; the request carries the first account number
     * in its header and all account numbers in its body.
     */
    ElecBalanceResult commitBeElecBalanceAcc(BalanceReconciliationParam queryParam);

    /**
     * Sends the reconciliation feedback described by the update param to the channel.
     */
    ElecBalanceResult feedBackElecBalanceAcc(UpdateBalanceReconciliationParam queryParam);

    /**
     * Pulls reconciliation status back from the channel for the accounts in the query param.
     */
    ElecBalanceResult syncElecBalanceAcc(QueryBalanceReconciliationParam queryParam);

}
