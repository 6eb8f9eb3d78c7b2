/*
 * Hands the whole run to TransDetailUpdataHelper.transDetailAndBillUpdata and ignores the request
 * context and the task parameters.
 */
package kd.tmc.bei.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.bei.business.helper.TransDetailUpdataHelper;

/**
 * 资金明细及单据数据更新
 *
 */
public class TransDetailUpdataTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		TransDetailUpdataHelper.transDetailAndBillUpdata();
	}
}
