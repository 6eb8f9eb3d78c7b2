/*
 * Runs automatic matching again for bank transaction detail records after an operation, without
 * changing the records in process. getSelector names the fields loaded for the operation so
 * afterProcess can read them. afterProcess looks up business dates for the linked bills, builds
 * one match parameter per row of each record's "recedbillentry" collection, and hands the whole
 * list to the auto-match service in one call.
 */
package kd.tmc.bei.business.opservice.recpaydetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 收付款回单操作忽略匹配后处理
 *
 */
public class RecPayCancelMatchOpService extends AbstractTmcBizOppService {
	
	private static final Log LOGGER = LogFactory.getLog(RecPayCancelMatchOpService.class);

    @Override
    public List<String> getSelector() {
        // The capacity of 24 is only a sizing hint; the list grows to hold the match field keys
        // appended at the end.
        List<String> lst = new ArrayList<>(24);
        //流水字段
        lst.add("billno");//流水号
        lst.add("smartmatch");
        lst.add("oppunit");//对方单位
        lst.add("description");//摘要
        lst.add("creditamount");//贷方金额
        lst.add("debitamount");//借方金额
        lst.add("recedbillnumber");
        lst.add("autorecorpay");
        lst.add("receredtype");
        lst.add("company");
        lst.add("recedbilltype");
        lst.add("receredway");
        lst.add("rulename");
        lst.add("bankcheckflag");
        lst.add("ishandlink");
        lst.add("recedbillentryid");
        lst.add("currency");
        // Adds the keys AutoMatchHelper reports, so the fields the matching service reads are
        // requested together with the fields listed above.
        lst.addAll(AutoMatchHelper.getMatchFieldKeys());
        return lst;
    }
    
    @Override
    public void process(DynamicObject[] detailDoArr) throws KDException {
    	//此处不修改数据，匹配处理在afterProcess中执行
	}
	
	@Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		LOGGER.info("RecPayCancelMatchOpService begin");
		super.afterProcess(dataEntities);
		// The map is keyed first by bill type and then by bill id; the dates it holds become the
		// trace date of each match parameter.
		Map<String, Map<Long, Date>> bizDateMap = AutoMatchServiceHelper.getBizDate(dataEntities);
		// Sized by the number of records, but one parameter is added per linked-bill row, so the
		// final count can be larger or smaller.
		List<AutoMatchInfoParam> autoMatchInfos = new ArrayList<>(dataEntities.length);
		for (DynamicObject transDetail : dataEntities) {
			transDetail.getDynamicObjectCollection("recedbillentry").forEach(item -> {
				Date traceDate = null;
				// Guards only the outer lookup; if the bill type is present but the bill id is
				// not, the inner get still leaves traceDate null.
				if (bizDateMap.containsKey(item.getString("e_recedbilltype"))) {
					traceDate = bizDateMap.get(item.getString("e_recedbilltype")).get(item.getLong("e_recedbillid"));
				}
				autoMatchInfos.add(new AutoMatchInfoParam(transDetail.getDataEntityType().getName(), transDetail.getString("billno"), transDetail.getLong("id"), item.getString("e_recedbilltype"), item.getString("e_recedbillnumber"), item.getLong("e_recedbillid"), item.getLong("e_recedbillentryid"), transDetail.getLong("currency.id"), item.getString("e_amttype"), item.getBigDecimal("e_amount"), transDetail.getString("bankcheckflag"), traceDate));
            });
		}
		// All parameters built above go to the service in a single call, with the remaining
		// arguments passed as null or false.
		AutoMatchServiceFactory.getAutoMatchService().execute(autoMatchInfos, null, null, false, null);
	}
}
