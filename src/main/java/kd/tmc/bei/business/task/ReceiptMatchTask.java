/*
 * Runs receiptmatch on the schedule records of normal accounts that have a bank interface set and
 * iselecpayment 0; the base class treats a thrown localized "no unmatched receipts" message as a
 * normal outcome.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * 匹配电子回单任务。
 *
 */
public class ReceiptMatchTask extends BeiAccountTask {

	@Override
	protected boolean isTaskByAccount() {
		return true;
	}

	@Override
	protected QFilter getQfilter() {
		QFilter filter = new QFilter("issetbankinterface","=","1");
        filter.and("iselecpayment","=","0");
        return filter;
	}

	@Override
	protected String getOperationKey() {
		return "receiptmatch";
	}

	@Override
	protected String getEntityNumber() {
		return "am_acctbank_schedule";
	}
}
