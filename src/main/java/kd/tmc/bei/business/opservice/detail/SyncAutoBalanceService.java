/*
 * Takes transaction details that were stored earlier in the distributed cache under a key ending
 * in the current trace id, decodes them from Base64, and hands them with the cache to
 * SyncAutoBalanceHelper. The entities passed to process are not used, so the caller must store the
 * data within the same traced request before this operation runs.
 */
package kd.tmc.bei.business.opservice.detail;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcCacheHelper;

public class SyncAutoBalanceService extends AbstractTmcBizOppService{

    private static final Log logger = LogFactory.getLog(SyncAutoBalanceService.class);
    /**
     * 存放序列化后交易流水数据的缓存
     */
    private static final DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {

        String traceId = RequestContext.get().getTraceId();
        String serializedDetails = (String)cache.get("auto_balance_cache_transdetail_data_" + traceId);
        DynamicObject[] transDetails = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(serializedDetails);
        // The entry is removed before balances are created, so it is read only once per trace id.
        cache.remove("auto_balance_cache_transdetail_data_" + traceId);
        logger.info("手动同步：自动生成余额开始");
        SyncAutoBalanceHelper.autoCreateBalance(transDetails,cache);
        logger.info("手动同步：自动生成余额结束");
    }
}
