/*
 * Implements the payment RPC entry points by fetching the bank service facade on every call and
 * passing each request straight to it. Four methods turn the facade's answer into a JSON string
 * with fastjson. downTransDetails hands back its TransDetailResult as it is. No state is kept
 * between calls.
 */
package kd.tmc.bei.business.ebservice.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.ebservice.api.IEBServiceFacade;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;

public class EBPayRpcApiImpl implements IEBPayRpcApi {

    @Override
    public String sync(String entityName, String jsonParam) {
        // jsonParam must be a JSON array of numbers; for example "[101,102]" becomes the id list
        // [101, 102], which is passed to the facade together with entityName.
        List<Long> payBillIdList = JSON.parseObject(jsonParam, new TypeReference<List<Long>>(){});

        IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();

        // 这里直接返回结果列表
        List<SyncStatusInfo> result = facade.sync(entityName, payBillIdList);

        // The status list is written back as a JSON array with one element per SyncStatusInfo.
        return JSON.toJSONString(result);
    }

    @Override
    public String getBankLoginList(DynamicObject bankAcct) {
        IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();

        return JSON.toJSONString(facade.getBankLoginList(bankAcct));
    }

    @Override
    public String syncBankAcct(DynamicObject bankAcct, boolean isDelete) {
        IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();

        return JSON.toJSONString(facade.syncBankAcct(bankAcct, isDelete));
    }

    @Override
    public String syncBankAccts(List<DynamicObject> bankAccts, boolean isDelete) {
        IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();

        return JSON.toJSONString(facade.syncBankAccts(bankAccts, isDelete));
    }

    /**
     * Unlike the other methods, this one returns the facade's result object without turning it
     * into JSON.
     */
    @Override
    public TransDetailResult downTransDetails(DetailQueryInfo detailQueryInfo) {
        IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();

        return facade.downTransDetails(detailQueryInfo);
    }

}
