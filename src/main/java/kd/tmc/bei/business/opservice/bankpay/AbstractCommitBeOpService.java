/*
 * Sends the operation's bills to the bank service for payment after the platform's own processing,
 * and records each failed or rolled-back result as an error on its bill. afterProcess maps the
 * bills by primary key, makes one pay call for all of them, and builds each message, using
 * getMatchId to pick a bill's lines out of the JSON map appended to pre-processing failures. The
 * errors wait in errorInfoList until onReturnOperation copies them into the operation result.
 */
package kd.tmc.bei.business.opservice.bankpay;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public abstract class AbstractCommitBeOpService extends AbstractTmcBizOppService {

	/**
	 * Filled by afterProcess and read by onReturnOperation; nothing here clears it.
	 */
	protected List<OperateErrorInfo> errorInfoList = new ArrayList<>();
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// nothing todo here
	}
	
	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		super.afterProcess(dataEntities);
		String isBizPayParam = getOperationVariable().get("isBizPay");
		// A missing variable parses as false, so the bank-pay path is the default.
		boolean isBankPay = !Boolean.parseBoolean(isBizPayParam); 
		// Collectors.toMap throws IllegalStateException if two bills share a primary key.
		Map<Object, DynamicObject> bankBillIdMap = Arrays.stream(dataEntities).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
		List<SyncStatusInfo> resultList = EBServiceFacadeFactory.getBankService().pay(Arrays.asList(dataEntities), isBankPay);
		// Only ERROR and ROLLBACK results become errors; any other status is ignored.
		List<SyncStatusInfo> errList = resultList.stream().filter(o -> o.getStatusCode() == EBResultStatusCode.ERROR || o.getStatusCode() == EBResultStatusCode.ROLLBACK).collect(Collectors.toList());
		for (SyncStatusInfo errorInfo : errList) {
			DynamicObject bankPayBill = bankBillIdMap.get(errorInfo.getBankBillId());
			// A failure that matches no bill in this batch aborts the whole operation if it
			// carries a message, and is skipped if it does not.
			if (bankPayBill == null) {
				if (errorInfo.getErrMsg() != null) {
					throw new KDBizException(errorInfo.getErrMsg());
				}
				continue;
			}
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, bankPayBill.getPkValue(), bankPayBill.getDynamicObjectType().getName());
			operateErrorInfo.setErrorCode(errorInfo.getStatusCode().name());
			// 处理前失败时错误信息后附json格式的map，取出与本单据匹配的错误信息拼接到单据号后
			String errMsg = errorInfo.getErrMsg();
			// The marker is the localized pre-failure text formatted with a colon; whatever
			// follows it is parsed as a JSON object keyed by match id.
			String preError = String.format(ResManager.loadKDString("处理前失败%s", "EBBizErrorCode_5", "tmc-fbp-mservice", new Object[0]), ":");
			StringBuilder builder = new StringBuilder();
			if (errMsg != null && errMsg.contains(preError)) {
				try {
					// split treats the marker as a regex; if nothing follows the marker, index 1
					// is out of range and the catch below falls back to the plain message.
					String jsonStr = errMsg.split(preError)[1];
					Map<String, String> messageByMatchId = (Map<String, String>) JSON.parseObject(jsonStr, Map.class);
					for (Map.Entry<String, String> message : messageByMatchId.entrySet()) {
						// Example: getMatchId returns ["1001"] and the JSON is
						// {"1001":"a","1002":"b"}, so only "<bill no>:a" is appended. Several
						// matches are joined with no separator, and no match leaves the message
						// empty.
						if (getMatchId(bankPayBill).contains(message.getKey())) {
							String showMessage;
							if (isBankPay) {
								showMessage = bankPayBill.getString("billno");
							} else {
								showMessage = this.getSrcBillNo(bankPayBill);
							}
							builder.append(showMessage);
							builder.append(":");
							builder.append(message.getValue());
						}
					}
					operateErrorInfo.setMessage(builder.toString());
				} catch (Exception e) {
					operateErrorInfo.setMessage(bankPayBill.get("billno") + ":" + errorInfo.getErrMsg());
				}
			} else if (errorInfo.isBankPay()) {
				// This branch follows the result's own isBankPay flag, not the operation variable
				// read above.
				operateErrorInfo.setMessage(bankPayBill.get("billno") + ":" + errorInfo.getErrMsg());
			} else {
				operateErrorInfo.setMessage(this.getSrcBillNo(bankPayBill) + ":" + errorInfo.getErrMsg());
			}
			this.errorInfoList.add(operateErrorInfo);
		}
	}

	/**
	 * 获取用于比对错误信息的单据标识
	 */
	protected abstract List<String> getMatchId(DynamicObject bankPayBill);

	protected abstract String getSrcBillNo(DynamicObject bankPayBill);

	@Override
	public void onReturnOperation(IOperationResult operationResult) throws KDException {
		super.onReturnOperation(operationResult);
		for (OperateErrorInfo operateErrorInfo : this.errorInfoList) {
			operationResult.addErrorInfo(operateErrorInfo);
		}
	}
}
