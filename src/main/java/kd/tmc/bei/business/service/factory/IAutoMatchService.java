package kd.tmc.bei.business.service.factory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 自动匹配接口
*/
public interface IAutoMatchService {
	/**
	 * 自动匹配
	 * @param autoMatchInfoList
	 * @param receivedway
	 * @param tRuleNameMap
	 * @param doExecute
	 * @param autoRecPayBizBillIdSet
	 */
	void execute(List<AutoMatchInfoParam> autoMatchInfoList,String receivedway,Map<Object, String> tRuleNameMap,boolean doExecute,Set<Object> autoRecPayBizBillIdSet);
	
	/**
	 * 取消自动匹配
	 * @param autoMatchInfoList
	 */
	void cancel(List<AutoMatchInfoParam> autoMatchInfoList, boolean isDeleteWork);

}
