/*
 * Runs the bank transaction history refresh in TransDetailUpdataHelper and returns an RpcResult as
 * JSON. Any exception is caught and reported as status ERROR with its message instead of being
 * thrown.
 */
package kd.tmc.bei.business.service;

import com.alibaba.fastjson.JSON;

import kd.tmc.bei.business.helper.TransDetailUpdataHelper;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

public class TransDetailUpdataService {


    /**
     *
     *<p>(银行流水历史数据刷新)
     */
    public String transDetailAndBillUpdata(){
        RpcResult recResult=new RpcResult();
        try {
            TransDetailUpdataHelper.transDetailAndBillUpdata();
        }catch(Exception e){
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
        }
        return JSON.toJSONString(recResult);
    }



}
