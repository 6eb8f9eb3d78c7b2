/*
 * Starts receive/pay rule matching and saving for the given details on a thread pool and returns
 * without waiting for it.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.threads.ThreadPools;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;

public class RecPayRuleHelper {
	
    /**
     * 异步执行收付规则匹配并保存
     * @param detailList 引入表明细数据
     */
    public static void asynRecPayRuleWriteByDetailAndType(List<DynamicObject> detailList) {
    	ThreadPools.executeOnceIncludeRequestContext("asynRecPayRuleWriteByDetailAndType", ()->{
			//恢复线程中用户、租户等相关上下文信息
			recPayRuleWriteByDetailAndType(detailList);
		});
    }

    private static void recPayRuleWriteByDetailAndType(List<DynamicObject> detailDys) {
    	// Only the primary keys are passed on, so the matching step works from the keys rather
    	// than the in-memory objects.
    	RecPayRuleMatchUtil.matchAndSave(detailDys.stream().map(DataEntityBase::getPkValue).toArray());
    }
}
