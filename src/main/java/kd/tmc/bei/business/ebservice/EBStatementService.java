/*
 * Holds one statement-download parameter and, when downElecStatement is called, passes it to the
 * bank service obtained from EBServiceFacadeFactory.
 */
package kd.tmc.bei.business.ebservice;

import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;

/**
 * 银企联接口调用
 *
 */
public class EBStatementService {

	
	private  ElecStatementPram elecStatementPram;
	
	public EBStatementService(ElecStatementPram elecStatementPram) {
		super();
		this.elecStatementPram = elecStatementPram;
	}
	
	/**
	 * 下载电子对账单
	 * @return ELecStatementResult
	 */
	public ELecStatementResult downElecStatement() {
		// The bank service is looked up on every call rather than kept in this object.
		return EBServiceFacadeFactory.getBankService().downElecStatement(elecStatementPram);
	}
	
}
