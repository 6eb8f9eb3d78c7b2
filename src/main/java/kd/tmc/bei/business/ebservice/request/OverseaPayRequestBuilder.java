/*
 * Builds overseas payment requests by reusing the standard pay builder and changing two things.
 * The biz type, sub-biz type and operation name all become "overseaPay". After the parent fills
 * the body, each pay detail also gets the URLs of the attachments on its bank pay bill.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

public class OverseaPayRequestBuilder extends PayRequestBuilder {

	private static final Log logger = LogFactory.getLog(OverseaPayRequestBuilder.class);

	public OverseaPayRequestBuilder(IEBRequestDataSource dataSource, boolean batchRollBack) {
        // Fixes the sub-biz type so that callers cannot choose it.
        super("overseaPay", dataSource, batchRollBack);
    }

    @Override
    protected String getBizType() {
        return "overseaPay";
    }

    @Override
    protected String getOperationName() {
        return "overseaPay";
    }

	@Override
	protected PayBody buildBody() {
		PayBody payBody = super.buildBody();
		List<PayDetail> details = payBody.getDetails();
		for (PayDetail payDetail : details) {
			// Uses the detail sequence ID as the bei_bankpaybill key for the attachment lookup.
			String bankBillId = payDetail.getDetailSeqID();
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("bei_bankpaybill", bankBillId, "attachmentpanel", false);
			logger.info("bei_bankpaybill bankBillId:{} attachment file size is {}", bankBillId, attachments.size());
			// Starts as an empty string rather than null, so a detail with no attachments still
			// has its file list set.
			String fileList = "";
			if (CollectionUtils.isNotEmpty(attachments)) {
				List<String> fileUrlList = new ArrayList<>(attachments.size());
				for (Map<String, Object> attachment : attachments) {
					String url = (String) attachment.get("url");
					fileUrlList.add(url);
				}
				if (!fileUrlList.isEmpty()) {
					// Joins the URLs with semicolons, so attachments with URLs a and b give "a;b".
					fileList = String.join(";", fileUrlList);
				}
			}
			payDetail.setFileList(fileList);
		}
		return payBody;
	}

}
