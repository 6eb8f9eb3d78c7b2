/*
 * Supplies AbstractAccountBatchTask with what it needs for bei_missingreord: an account filter
 * requiring a bank interface, optionally narrowed to a comma-separated list of numbers; a record
 * filter limiting the try count; and the missingrepair operation key.
 */
package kd.tmc.bei.business.task;

import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 补漏任务
 */
public class MissingRecordRepairTask extends AbstractAccountBatchTask {

	private static final Log logger = LogFactory.getLog(MissingRecordRepairTask.class);

	private final static int MAX_TRY_NUM = 10;

	@Override
	protected QFilter getAccountQfilter(Map<String, Object> params) {
		QFilter filter = super.getAccountQfilter(params);
		filter.and("issetbankinterface", "=", "1");
		Object bankaccountnumber = params.get("bankaccountnumber");
		logger.info("参数 bankaccountnumber" + bankaccountnumber);
		if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
			String[] number = bankaccountnumber.toString().split(",");
			filter.and(new QFilter("bankaccountnumber", "in", number));
		}
		return filter;
	}

	@Override
	protected QFilter getEntityQfilter(Map<String, Object> params) {
		// Null parameters mean no record condition at all.
		if (Objects.isNull(params)) {
			return null;
		}
		// try_num "5" gives trynum < 5, a missing value gives 3, and "20" is capped to 10;
		// non-numeric text throws NumberFormatException.
		String num = Objects.nonNull(params.get("try_num")) ? params.get("try_num").toString() : "";
		int tryNum = StringUtils.isNotEmpty(num) ? Integer.parseInt(num) : 3; //默认3次
		tryNum = Math.min(tryNum, MAX_TRY_NUM); //取中小的，最大10次
		logger.info("repair task try number {}", tryNum);
		return new QFilter("trynum", "<", tryNum);
	}

	@Override
	protected String getEntityNumber() {
		return "bei_missingreord";
	}

	@Override
	protected String getOperationKey() {
		return "missingrepair";
	}
}
