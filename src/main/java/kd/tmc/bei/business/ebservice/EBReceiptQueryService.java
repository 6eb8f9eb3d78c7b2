/*
 * Keeps one receipt query parameter and passes it to the shared bank-enterprise facade to download
 * electronic receipts; each downReceipt call sends the same parameter again.
 */
package kd.tmc.bei.business.ebservice;

import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;

/**
 * 银企联接口调用
 *
 */
public class EBReceiptQueryService {

	private ReceiptQueryParam receiptQueryParam;

	public EBReceiptQueryService(ReceiptQueryParam receiptQueryParam) {
		this.receiptQueryParam = receiptQueryParam;
	}

	/**
	 * 下载电子回单
	 * @return ElecReceiptResult
	 */
	public ElecReceiptResult downReceipt() {
		return EBServiceFacadeFactory.getBankService().downReceipt(receiptQueryParam);
	}

}
