/*
 * Supplies the two failure texts for saving the bank-enterprise service settings and for testing
 * their connection, each with one %s that the caller fills with the error.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企服务参数配置提示信息
 */
public class ServiceConfigResource {

    private static final String SYSTEM_TYPE = "tmc-bei-common";

    /** 参数：错误信息 */
    public String getSaveError() {
        return ResManager.loadKDString("保存银企服务参数配置失败：%s", "ServiceConfigResource_0", SYSTEM_TYPE);
    }

    /** 参数：错误信息 */
    public String getConnectError() {
        return ResManager.loadKDString("测试连接失败：%s", "ServiceConfigResource_1", SYSTEM_TYPE);
    }
}
