/*
 * Runs syncstatus on bei_elecbalancestate_acc records whose bankstatus is OS or BP and whose
 * account is a normal bank account. It takes the base class's non-account path, so each record is
 * locked for the run.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;

/**
 * 电子余额对账状态同步任务。
 *
 */
public class ElecBalanceAccSyncTask extends BeiAccountTask {

	@Override
	public String getAccountKey() {
		return "accountbank";
	}

	@Override
	protected boolean isTaskByAccount() {
		return false;
	}

	@Override
	protected QFilter getQfilter() {
		return new QFilter("bankstatus", "in", new String[]{ElecStatementStatusEnum.OS.getValue(),ElecStatementStatusEnum.BP.getValue()});
	}

	@Override
	protected String getOperationKey() {
		return "syncstatus";
	}

	@Override
	protected String getEntityNumber() {
		return "bei_elecbalancestate_acc";
	}
}
