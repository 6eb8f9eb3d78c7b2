/*
 * Runnable that downloads bank transaction details for a set of bank accounts over a date range
 * and reports the outcome into an OperationResult supplied by the caller. run turns the account
 * collection into a plain list and hands it to AccountBankHelper.downTransDetailsSync. It marks
 * the result failed with the returned errors, or succeeded when none come back. An exception
 * inside run becomes a single error entry, so the caller learns the outcome from the result
 * object, not from a thrown exception.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;

/**
 * 银行交易明细下载任务
 */
public class SyncTransDetailTask implements Runnable {

    private Date startdate;
    private Date enddate;
    /**
     * Caller-owned result. run writes the success flag, the error list and the show-message flag
     * here, and this is the only way the outcome leaves the task.
     */
    private OperationResult operationResult;
    private DynamicObjectCollection accountbanks;

    public SyncTransDetailTask(Date startdate, Date enddate, OperationResult operationResult, DynamicObjectCollection accountbanks) {
        this.startdate = startdate;
        this.enddate = enddate;
        this.operationResult = operationResult;
        this.accountbanks = accountbanks;
    }

    @Override
    public void run() {

        int count = 0;
        try {
            List accountBankList = new ArrayList<>();
            // Rows of a multi-select basedata collection wrap the referenced account under
            // fbasedataid, so the account object itself is taken out. Any other collection is cast
            // and passed through with its own rows.
            if(accountbanks instanceof MulBasedataDynamicObjectCollection){
                //多选基础资料集合转换成list类型
                for(DynamicObject accountBank : accountbanks){
                    accountBankList.add(accountBank.getDynamicObject("fbasedataid"));
                }
            }else{
                accountBankList =(List)accountbanks;
            }

            // count is declared outside the try only to size the error list in the catch block; if
            // the exception is thrown before this line it stays 0.
            count = accountBankList.size();

            List<OperateErrorInfo> operateErrorInfos = AccountBankHelper.downTransDetailsSync(accountBankList, startdate, enddate, false);
            // An empty or absent error list counts as success, so success means the helper
            // reported no errors.
            if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                operationResult.setSuccess(false);
                operationResult.setAllErrorInfo(operateErrorInfos);
                operationResult.setShowMessage(false);
            } else {
                operationResult.setSuccess(true);
            }
        } catch (Exception e) {
            //报错消息记录下来
            List<OperateErrorInfo> errorInfos = new ArrayList<>(count);
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            // getMessage can return null for exceptions built without a message, in which case the
            // entry carries no text.
            operateErrorInfo.setMessage(e.getMessage());
            errorInfos.add(operateErrorInfo);

            operationResult.setSuccess(false);// 返回失败结果
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        }
    }
}
