package kd.bos.host.service.fbp;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.InvocationTaskVO;

/**
 * Treasury base library stand-in: the asynchronous invocation service (tmc/fbp
 * asyncInvocationTaskService). submit keeps the service call it is handed, to be retried later, as
 * a host_asynctask record (its params a JSON list); nothing here runs it. The project hands it the
 * calls of one account, one argument each, and an account of the stand-in bank has one currency.
 */
public class asyncInvocationTaskService {

    public void submit(InvocationTaskVO task) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("host_asynctask");
        record.set("cloudid", task.getCloudId());
        record.set("appid", task.getAppId());
        record.set("servicename", task.getServiceName());
        record.set("methodname", task.getMethodName());
        record.set("maxretrycount", task.getMaxRetryCount());
        record.set("params", JSON.toJSONString(task.getParams()));
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
