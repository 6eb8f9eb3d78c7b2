package kd.tmc.bei.business.service.factory;

/**
 * 银企互联标志从流水事务生成：
 * 根据源单ID判断该流水事务下游是否有银行单据,如果有，表示该流水事务是通过银企互联接口生成的
*/
public interface IBankCheckFlagFromBei {
	
	/**
	 * 判断银企单据是否是银企互联接口生成,true：是，false：否
	 * @param sourceBillId 源单ID
	 * @return Boolean
	 */
	Boolean bankCheckFlagFromBei(Long sourceBillId);

}
