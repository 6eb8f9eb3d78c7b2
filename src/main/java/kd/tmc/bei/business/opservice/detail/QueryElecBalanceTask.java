/*
 * Queries the electronic balance for one bank type while holding a mutex keyed by that bank type's
 * id, and records the outcome on an OperationResult supplied by the caller. The lock covers only
 * the bank call and is released in finally. An error message on the result makes the operation
 * fail with that message as an error entry. An exception sets the stack trace as the message,
 * marks failure and is rethrown. If the lock can't be taken, the result is marked failed with no
 * message.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/**
 * 电子余额查询任务，按银行类别加互斥锁
 */
public class QueryElecBalanceTask implements Runnable {
	private OperationResult operationResult;
	private ElecBalanceQueryParam param;
	
	public QueryElecBalanceTask(OperationResult operationResult, ElecBalanceQueryParam param) {
		this.operationResult =  operationResult;
		this.param = param;
	}
	
	public void run(){
		/**
		 * 正常情况，比如未开通查不到或查询成功，不抛错误信息。
		 */
		List<OperateErrorInfo> errorInfos = new ArrayList<>();
		// The lock key is the bank type's id as a string, so queries for different bank types can
		// run at the same time.
		String bankTypeId = String.valueOf(this.param.getBankType().getLong("id"));
		boolean locked = MutexServiceHelper.requestWithLostTime(bankTypeId,"bei_elecbalancestate","queryelecbalance");
		if(locked){
			try{
				ElecBalanceResult result = EBServiceFacadeFactory.getBankService().queryElecBalance(this.param);
				// A null result or a null error message counts as success, as the comment above
				// says.
				if(result != null && result.getErrMsg() != null){
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
					operateErrorInfo.setLevel(ErrorLevel.Error);
					operateErrorInfo.setMessage(result.getErrMsg());
					errorInfos.add(operateErrorInfo);
				}
			}catch(Exception exception){
				operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(exception));
				operationResult.setSuccess(false);
				// The result is written before the rethrow, so the caller sees the failure even
				// though the exception ends run.
				throw new KDBizException(exception.getMessage());
			}finally{
				MutexServiceHelper.release(bankTypeId,"bei_elecbalancestate","queryelecbalance");
			}
			
			if(!errorInfos.isEmpty()){
				operationResult.setSuccess(false);
				operationResult.setAllErrorInfo(errorInfos);
			}else{
				operationResult.setSuccess(true);
			}
		}else{
			operationResult.setSuccess(false);
		}
		
	}
}
