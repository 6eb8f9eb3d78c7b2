/*
 * Copies attachments from the source payment bill onto cross-border bank payment bills just before
 * the save commits. process does nothing, and beforeCommit does the copying in a transaction of
 * its own, turning any failure into a business exception.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.common.helper.AttachmentHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class BankPayingSaveService extends AbstractTmcBizOppService {
	private static final Log logger = LogFactory.getLog(BankPayingSaveService.class);

	public void process(DynamicObject[] dataEntities) throws KDException {
		return;
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		// requiresNew opens a transaction separate from the save's own transaction, and
		// try-with-resources closes it.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				for (DynamicObject bankPayBill : dataEntities) {
					// Only bills whose source type is cas_paybill and whose istranspay flag is set
					// are handled; all other bills are skipped without notice.
					boolean overseaPay = bankPayBill.getBoolean("istranspay");
					String srcBillType = bankPayBill.getString("srcbilltype");
					// 付款业务单据为资金付款单且为跨境支付时才进行迁移附件
					if ("cas_paybill".equals(srcBillType) && overseaPay) {
						String srcBillNo = bankPayBill.getString("srcbillno");
						long srcBillId = bankPayBill.getLong("sourcebillid");
						// Reads the attachmentpanel of the source bill found through sourcebillid.
						// An empty list is logged with size 0, and nothing is copied.
						List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(srcBillType, srcBillId, "attachmentpanel", false);
						logger.info("bei_bankpaybill billno:{}, {} srcBillNo:{}, attachment file size is {}", bankPayBill.getString("billno"), srcBillType, srcBillNo,
								attachmentList.size());
						if (CollectionUtils.isNotEmpty(attachmentList)) {
							String entityName = bankPayBill.getDataEntityType().getName();
							long billId = bankPayBill.getLong("Id");
							// Copies into this bill's own attachmentpanel, found by its entity
							// name and Id.
							AttachmentHelper.copyAttachment(srcBillType, srcBillId, "attachmentpanel", entityName, billId, "attachmentpanel");
						}
					}
				}
			} catch (Exception e) {
				// Any failure marks the separate transaction for rollback before it closes, logs
				// the cause, and reports one localized message that asks the user to retry.
				tx.markRollback();
				logger.error("upload attachment file fail", e);
				throw new KDBizException(ResManager.loadKDString("跨境支付的银行付款单上传附件失败，请重试。", "BankPayingSaveService_0", "tmc-bei-business", new Object[0]));
			}
		}
	}
}
