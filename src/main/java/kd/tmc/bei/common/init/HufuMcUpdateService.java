/*
 * Refreshes the gateway access token: logs whether a Hufu value is present, drops the held token
 * and requests a new one.
 */
package kd.tmc.bei.common.init;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.security.utils.HufuManager;
import kd.tmc.fbp.service.ebservice.token.AccessTokenManager;

/**
 * 非云管控（未启用管控中心）时更新银企网关的连接安全信息：按当前安全设置重新取得访问令牌
 */
public class HufuMcUpdateService {

    private static final Log logger = LogFactory.getLog(HufuMcUpdateService.class);

    public static void update() {
        // 只记录安全设置是否存在，不记录其值
        logger.info("HufuMcUpdateService HufuValue present=" + (HufuManager.getValue() != null));
        // Removal comes first so the next call cannot hand back the token held before.
        AccessTokenManager.removeAccessToken();
        AccessTokenManager.getAccessToken();
    }
}
