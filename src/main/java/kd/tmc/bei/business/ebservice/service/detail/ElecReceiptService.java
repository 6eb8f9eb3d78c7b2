/*
 * Stores electronic bank receipts returned by a receipt query as bei_elecreceipt bills.
 * handleResultBody parses the JSON body and looks up each detail's stored receipt by receipt
 * number. A stored receipt is queued for update only when its upload file name changed; otherwise
 * a new receipt is built from the response's account, bank, amount and connection fields. When the
 * response flags files, an OFD file is downloaded to a temporary copy and parsed for its
 * validation code. New receipts are saved in one batch and changed ones updated in another, and
 * the result count covers only new receipts.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.DownElecReceiptRequestBuilder;
import kd.tmc.bei.business.opservice.queryinfo.ReceiptQueryInfo;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.bei.common.helper.CodeRuleHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.fbp.common.bean.Receipt;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.OFDReceiptUtils;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.QueryReceiptResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.ReceiptDetail;

public class ElecReceiptService implements IEBService<ElecReceiptResult> {

	private static final Log logger = LogFactory.getLog(ElecReceiptService.class);

	/**
	 * Returned by getEBResult; the error callbacks fill its message and handleResultBody its
	 * count.
	 */
	private final ElecReceiptResult result = new ElecReceiptResult();
	/**
	 * Supplies the currency written to each new receipt, the request builder input, and the bill
	 * number, organization and bank account used for logging and the bank category.
	 */
	private ReceiptQueryInfo queryInfo;

	public ElecReceiptService(ReceiptQueryInfo queryInfo) {
		this.queryInfo = queryInfo;
	}

	@Override
	public boolean validate() {
		// No checks are made before the request, so every call proceeds.
		return true;
	}

	@Override
	public void beforeRequest() {

	}

	@Override
	public void rollback(String errMsg, Exception e) {
		// The exception itself is dropped; only the message reaches the result.
		result.setErrMsg(errMsg);
	}

	@Override
	public void handleEBException(String resultBody, String errMsg, Exception ex) {
		result.setErrMsg(errMsg);
	}

	@Override
	public void handleResultBody(String resultBody) {

		List<DynamicObject> receiptList = new ArrayList<>();
		List<DynamicObject> receiptUpdate = new ArrayList<>();

		QueryReceiptResponseBody responseBody = JSON.parseObject(resultBody, new TypeReference<QueryReceiptResponseBody>() {});

		// An empty body is raised as a response-is-null error.
		if (StringUtils.isEmpty(resultBody)) {
			throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
		}
		List<ReceiptDetail> details = responseBody.getDetails();
		// details为明细列表
		logger.info(" kelan.error打个日志看一下而已 details :{}", details == null ? null : details.size());
		if (details != null && details.size() > 0) {
			for (ReceiptDetail detail : details) {

				// The receipt number alone identifies a stored receipt; if several match, only the
				// first is examined.
				QFilter[] filter = { new QFilter("receiptno", "=", detail.getReceiptNo()), };
				DynamicObject[] storedReceipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id,modifytime,uploadfilename",
						filter);
				String uploadFileName = detail.getUploadFileName();
				if (storedReceipts.length > 0) {
					// The null-aware comparison treats two nulls as equal: a stored "a.ofd"
					// against a new "a.ofd" is left alone, while a stored null against a new
					// "b.ofd" is updated.
					if (!org.apache.commons.lang3.StringUtils.equals(storedReceipts[0].getString("uploadfilename"), uploadFileName)) {
						storedReceipts[0].set("modifytime", DateUtils.getCurrentTime());
						storedReceipts[0].set("uploadfilename", uploadFileName);
						receiptUpdate.add(storedReceipts[0]);
					}
					// A stored receipt never falls through to creation, whether it was updated or
					// not.
					continue;
				}
				DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");

				logger.info("UploadFileName:  " + uploadFileName);
				QFilter qFilter = null;
				Boolean isRec = Boolean.FALSE;
				// A nonzero credit amount marks the row as received, so the own account is looked
				// up by the opposite account number, and the opp fields below are swapped. A
				// credit of "0.00" is zero too and does not count as received.
				if (StringUtils.isNotEmpty(detail.getCreditAmount()) && new BigDecimal(detail.getCreditAmount()).signum() != 0) {
					qFilter = new QFilter("bankaccountnumber", "=", detail.getOppAccNo());
					isRec = Boolean.TRUE;
				} else {
					qFilter = new QFilter("bankaccountnumber", "=", detail.getAccNo());
				}
				// If no bank account matches, company, account bank and bank stay empty, but the
				// receipt is still built and saved.
				DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
						"id,company,createorg,bank",
						new QFilter[] { qFilter });
				if (bankAcct != null) {
					receipt.set("company", TmcAccountHelper.getCreateOrgByBankAcct(bankAcct));
					receipt.set("accountbank", bankAcct.getLong("id"));
					receipt.set("bank", bankAcct.getDynamicObject("bank").getLong("id"));
				}
				// Currency comes from the query, not the detail, so every receipt of one response
				// gets the same currency.
				receipt.set("currency", queryInfo.getCurrency().getPkValue());
				// These flags and the connection and file-server fields come from the response
				// head and are the same for every receipt of the batch.
				receipt.set("fileflag", responseBody.getFileFlag());
				receipt.set("completeflag", responseBody.getCompleteFlag());
				receipt.set("host", responseBody.getHost());
				receipt.set("tcpurl", responseBody.getTcpUrl());
				receipt.set("fileserverurl", responseBody.getFileServerUrl());
				receipt.set("username", responseBody.getUserName());
				receipt.set("password", responseBody.getPassword());
				receipt.set("proxy", responseBody.getProxy());
				receipt.set("port", responseBody.getPort());
				receipt.set("filepath", detail.getFilePath());
				receipt.set("uploadfilename", uploadFileName);
				receipt.set("validcode", detail.getValidateCode());

				// 解析ofd电子回单
				if (responseBody.getFileFlag() == 1) {
					try {
						// The file name is the last segment of the real upload URL split on "/",
						// so ".../files/r1.ofd" gives "r1.ofd". Only names ending in ".ofd" are
						// downloaded and parsed.
						String realUploadUrl = ReceiptPrintHelper.getRealUploadUrl(receipt);
						String[] urlSegments = realUploadUrl.split("/");
						String fileName = urlSegments[urlSegments.length - 1];

						if (fileName.endsWith(".ofd")) {
							// The copy is written to the current working directory under the same
							// file name.
							String desPlace = "./".concat(fileName);
							OutputStream out = TmcAttachmentHelper.downloadFile(desPlace, realUploadUrl);
							File ofdFile = TmcAttachmentHelper.getFile(out, realUploadUrl, desPlace);
							if (ofdFile != null) {
								OFDReceiptUtils ofdReceiptUtils = new OFDReceiptUtils();
								try {
									String canonicalPath = ofdFile.getCanonicalPath();
									Receipt receiptContext = ofdReceiptUtils.parseOFDStructuredData(canonicalPath);
									// When the parsed validation code is empty, the detail's code
									// set above is kept.
									if (EmptyUtil.isEmpty(receiptContext.getValidcode())) {
										logger.info("未成功解析：无电子回单记录");
									} else {
										receipt.set("validcode", receiptContext.getValidcode());
									}
								} finally {
									// The temporary copy is deleted whether or not the parse succeeded.
									if (!ofdFile.delete()) {
										logger.info("文件删除失败");
									}
								}
							}
						}
					} catch (Exception e) {
						// Any download or parse failure is logged and rethrown unchecked, which
						// ends the loop before any receipt of this response is saved or updated.
						logger.error(e);
						throw new RuntimeException(e);
					}
				}

				receipt.set("recno", detail.getOppAccNo());        // 总账户
				receipt.set("recname", detail.getOppAccName());    // 总账户名称
				receipt.set("recbankname", detail.getOppBankName());        // 总账户(开户)银行
				receipt.set("accno", detail.getAccNo());            // 本账户
				receipt.set("accname", detail.getAccName());        // 本账户
				receipt.set("bankname", detail.getBankName());    // 本账户(出账户)银行

				// For received rows the two sides swap, so the opposite fields take the detail's
				// own account number, name and bank: a credit row with accNo X and oppAccNo Y
				// stores X as the opposite number.
				receipt.set("oppbanknumber", isRec ? detail.getAccNo() : detail.getOppAccNo());
				receipt.set("oppbankname", isRec ? detail.getAccName() : detail.getOppAccName());
				receipt.set("oppbank", isRec ? detail.getBankName() : detail.getOppBankName());
				receipt.set("debitamount", detail.getDebitAmount());
				receipt.set("creditamount", detail.getCreditAmount());
				receipt.set("oppunit", isRec ? detail.getAccName() : detail.getOppAccName());
				receipt.set("biztype", detail.getBusType());
				receipt.set("description", detail.getExplanation());
				// A missing transaction date falls back to the current date, and a missing detail
				// time to the current time.
				if (detail.getTransDate() != null) {
					receipt.set("bizdate", DateFormatUtil.FormatDate(detail.getTransDate()));
				} else {
					receipt.set("bizdate", DateUtils.getCurrentDate());
				}
				if (StringUtils.isNotEmpty(detail.getDetailDateTime())) {
					receipt.set("detaildatetime", DateFormatUtil.FormatDate(detail.getDetailDateTime()));
				} else {
					receipt.set("detaildatetime", DateUtils.getCurrentTime());
				}
				// The amount is debit plus credit with empty values counted as zero: an empty
				// debit and a credit of "150.00" give 150.00. A non-numeric amount string throws
				// NumberFormatException.
				BigDecimal debitAmount = StringUtils.isEmpty(detail.getDebitAmount()) ? BigDecimal.ZERO : new BigDecimal(detail.getDebitAmount());
				BigDecimal creditAmount = StringUtils.isEmpty(detail.getCreditAmount()) ? BigDecimal.ZERO : new BigDecimal(detail.getCreditAmount());
				receipt.set("amount", debitAmount.add(creditAmount));
				receipt.set("receiptno", detail.getReceiptNo());

				receipt.set("use", detail.getUseCn());
				receipt.set("detailid", detail.getTranSerialNo());
				receipt.set("remarks", detail.getRemark());
				receipt.set("transnetcode", detail.getTransNetCode());
				receipt.set("transtellno", detail.getTransTellno());
				// 数据来源
				receipt.set("datasource", DataSourceEnum.FROMBANK.getValue());
				receipt.set("modifytime", DateUtils.getCurrentTime());
				receipt.set("billstatus", "C");
				// 单据编号
				String billno = CodeRuleHelper.generateNumber("bei_elecreceipt", receipt, null, null);
				logger.info("kelan billno:" + billno);
				receipt.set("billno", billno);
				receiptList.add(receipt);
			}
			if (receiptList.size() > 0) {
				// The batch is saved with the first element's entity type; every element shares it
				// because all were built from bei_elecreceipt.
				SaveServiceHelper.save(receiptList.get(0).getDataEntityType(), receiptList.toArray());
			}
			if (receiptUpdate.size() > 0) {
				SaveServiceHelper.update(receiptUpdate.toArray(new DynamicObject[receiptUpdate.size()]));
			}
		} else {
			logger.info(" details is null " + details);
		}
		// Only new receipts are counted; stored receipts whose file name changed are updated but
		// not counted, and an empty or missing details list gives 0.
		result.setCount(receiptList.size());

	}

	@Override
	public IEBRequestBuilder getRequestBuilder() {
		return new DownElecReceiptRequestBuilder(queryInfo);
	}

	public String getEntityName() {
		return "bei_elecreceipt";
	}

	@Override
	public BankLogInfo getBankLogInfo() {
		BankLogInfo bankLogInfo = new BankLogInfo();
		// The log uses a different entity from getEntityName, and the bill number falls back to
		// the bank account number when the query has none.
		bankLogInfo.setEntityName("bei_transdetail_cas");

		String billNo =
				StringUtils.isNotEmpty(queryInfo.getBillNo()) ? queryInfo.getBillNo() : queryInfo.getBankAcct().getString("bankaccountnumber");
		// A null or zero organization id falls back to the request context's organization.
		Long orgId =
				(queryInfo.getOrgId() != null && queryInfo.getOrgId().compareTo(0L) != 0) ? queryInfo.getOrgId() : RequestContext.get().getOrgId();
		bankLogInfo.setOrgid(orgId);
		bankLogInfo.setBillNo(billNo);
		return bankLogInfo;
	}

	@Override
	public ElecReceiptResult getEBResult() {
		return result;
	}

	public String getServiceUrl() {
		return "/kapi/app/receipt/receiptQuery";
	}

	public Long getBankCateId() {
		// The bank category is taken from the query's bank account.
		return BankCateHelper.getBankCateId(queryInfo.getBankAcct());
	}
}
