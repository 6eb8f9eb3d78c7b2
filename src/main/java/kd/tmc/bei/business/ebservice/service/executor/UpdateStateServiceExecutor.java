/*
 * Runs an IEBService without a network call: validate and beforeRequest first, then the bank log
 * is created and the built pay-status request is saved to it. Each request detail's modify status
 * is then mapped to a bank status, and the whole body, serialized to JSON, is passed to
 * handleResultBody. Failures before the log exists go to rollback; failures while handling the
 * body go to handleEBException and are recorded on the log. Every path returns getEBResult.
 */
package kd.tmc.bei.business.ebservice.service.executor;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.service.ebservice.log.BankLogService;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusRequest;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class UpdateStateServiceExecutor implements IEBServiceExecutor {

	private static final Log logger = LogFactory.getLog(UpdateStateServiceExecutor.class);

	/**
	 * Reassigned on every execute call, so it refers to the log of the latest call.
	 */
	private BankLogService logService;

	@Override
	public <R> R execute(IEBService<R> service) {
		try {
			// A failed validation returns at once, with no log and no rollback.
			if (!service.validate()) {
				return service.getEBResult();
			}
			service.beforeRequest();
		} catch (Exception e) {
			// A failing rollback is only logged, so the service's result is still returned.
			try {
				service.rollback(ExceptionUtils.getExceptionStackTraceMessage(e), e);
			} catch (Exception ex) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
			}
			return service.getEBResult();
		}
		// The log is created only once preparation has succeeded.
		logService = new BankLogService(service.getBankLogInfo());

		PayStatusRequest request = null;

		try {
			// The builder must produce a PayStatusRequest; any other type throws here and takes
			// the rollback path.
			request = (PayStatusRequest) service.getRequestBuilder().buildRequest();
			logService.setRequest(request);
			logService.save();
		} catch (Exception e) {
			try {
				service.rollback(ExceptionUtils.getExceptionStackTraceMessage(e), e);
			} catch (Exception ex) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
			}
			return service.getEBResult();
		}

		PayStatusBody body = request.getBody();
		for (PayStatusDetail detail : body.getDetails()) {
			// Codes other than 12 and 13 leave each detail's bank status as built.
			if (detail.getModifyStatus() == 12){
				//签收
				detail.setEbStatus(EbStatus.BANK_SUCCESS.getName());
			} else if (detail.getModifyStatus() == 13) {
				//拒绝
				detail.setEbStatus(EbStatus.BANK_FAIL.getName());
			}

			// The update reason becomes the status message for every detail, whatever its code.
			detail.setEbStatusMsg(detail.getUpdateReason());
		}

		String resultBody = JSON.toJSONString(body);
		try {
			service.handleResultBody(resultBody);
		} catch (Exception e) {
			// The exception is stored on the log before the service handles it, so the log keeps
			// it even if the handler also fails.
			logService.setBizException(e);
			try {
				service.handleEBException(resultBody, ExceptionUtils.getExceptionStackTraceMessage(e), e);
			} catch (Exception ex) {
				logService.setBizException(ex);
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
			}
		}
		// Reached whether or not handling failed, so each request that was saved to the log gets
		// its final update.
		logService.update();
		return service.getEBResult();
	}
}
