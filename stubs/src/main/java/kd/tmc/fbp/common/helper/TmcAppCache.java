package kd.tmc.fbp.common.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/** Treasury base library stand-in: an app cache for one app's business area. */
public class TmcAppCache {

    /** The cache of the app, business and area, e.g. ("cas", "intelrec", "claim"). */
    public static IAppCache get(String appId, String bizKey, String areaKey) {
        return AppCache.get(appId + "_" + bizKey + "_" + areaKey);
    }
}
