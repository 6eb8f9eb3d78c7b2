package kd.bos.servicehelper;

import kd.bos.host.Services;

/** Host platform stand-in: calls a service of another application by name. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
