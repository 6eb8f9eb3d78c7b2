/*
 * Operation service for the missing-record check. getSelector adds account, business date,
 * currency, check result and check type to the base field list so these are loaded for each row.
 * process passes every selected row to BalanceCheckErrorHelper.processDataEntityByType.
 */
package kd.tmc.bei.business.opservice.missing;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 漏单检测操作处理适配器
 */
public class MissingRecordCheckService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(MissingRecordCheckService.class);

	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("accountbank");
		sic.add("bizdate");
		sic.add("currency");
		sic.add("checkresult");
		sic.add("checktype");
		return sic;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		// The count is logged before processing so each run can be traced.
		logger.info("process service size {}", dataEntities.length);
		BalanceCheckErrorHelper.processDataEntityByType(dataEntities);
	}
}
