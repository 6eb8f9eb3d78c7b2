/*
 * Downloads electronic receipts for each bank account and each of its currencies over a date
 * range, and records the outcome on a shared OperationResult. Each account is handled while
 * holding a mutex keyed by its id. An exception for one currency becomes an error entry and the
 * loop goes on. An exception outside the currency loop marks failure and is rethrown, which ends
 * run. A busy lock adds an error entry that uses the lock message with the account number. At the
 * end the result is marked failed with all errors, or marked successful.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;

public class SyncReceiptTask implements Runnable {
    private static final Log logger = LogFactory.getLog(SyncReceiptTask.class);

    private Date beginDate;
    private Date endDate;
    private OperationResult operationResult;
    private List<DynamicObject> accountBanks;

    public SyncReceiptTask(Date startdate, Date enddate, OperationResult operationResult, List<DynamicObject> accountBanks) {
        this.beginDate = startdate;
        this.endDate = enddate;
        this.operationResult = operationResult;
        this.accountBanks = accountBanks;
    }

    public void run() {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        // This error code is used only when an exception is rethrown below.
        ErrorCode errorCode = new BeErrorCode().COMMON();

        // The lock message format takes the bank account number when another sync already holds an
        // account's lock.
        String receiptLock = new BeiBizResource().getReceipt_Lock();
            for (DynamicObject accountBank : accountBanks) {
                // Null accounts are skipped and add no error entry.
                if(accountBank!=null) {
                    String bankNumber = accountBank.getString("bankaccountnumber");
                    String bankAcctId = accountBank.getString("id");
                    // Locks are per account, so two syncs for different accounts don't block each
                    // other.
                    boolean locked = MutexServiceHelper.request(bankAcctId, "bd_accountbanks", "op_receipt");
                    if (locked) {
                        try {
                            DynamicObjectCollection currencyColl = accountBank.getDynamicObjectCollection("currency");
                            for (DynamicObject currency : currencyColl) {
                                try {
                                    // Reassigns the loop variable to the referenced currency, so
                                    // the catch below reads "number" from that currency, or from
                                    // the row if this line itself throws.
                                    currency = currency.getDynamicObject("fbasedataid");
                                    OperateErrorInfo operateErrorInfo = AccountBankHelper.downReceipt(accountBank, currency, beginDate, endDate);
                                    // downReceipt returns null when the currency synced without
                                    // error.
                                    if (null != operateErrorInfo) {
                                        errorInfos.add(operateErrorInfo);
                                    }
                                } catch (Exception e) {
                                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                                    operateErrorInfo.setLevel(ErrorLevel.Error);
                                    operateErrorInfo.setMessage(
                                            new StringBuilder("\n").append(String.format(
                                                    ResManager.loadKDString("电子回单同步账号%1$s，币别%2$s，错误日志：%3$s。",
                                                            "SyncReceiptTask_0", "tmc-bei-business", new Object[0]),
                                                    bankNumber,
                                                    currency.getString("number"),
                                                    ExceptionUtils.getExceptionStackTraceMessage(e))).toString());
                                    // Ties the error to the bank account id, not to the currency.
                                    operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));
                                    errorInfos.add(operateErrorInfo);
                                }
                            }
                        } catch (Exception e) {
                            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                            operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
                            operationResult.setSuccess(false);
                            // Ends run after the finally releases the lock; the remaining accounts
                            // are not processed, and the entries gathered so far are not written
                            // to the result.
                            throw new BEBizException(errorCode, new String[]{e.getMessage()});
                        } finally {
                            MutexServiceHelper.release(bankAcctId, "bd_accountbanks", "op_receipt");
                        }
                    } else {
                        // A busy lock adds an error entry for this account and moves on to the
                        // next one.
                        String message = String.format(receiptLock, bankNumber);
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(message);
                        operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));
                        errorInfos.add(operateErrorInfo);
                    }
                }
            }
            // On errors the entries are set but the message is not shown.
            if (!errorInfos.isEmpty()) {
                operationResult.setSuccess(false);
                operationResult.setAllErrorInfo(errorInfos);
                operationResult.setShowMessage(false);
            } else {
                // Success also applies when no account was processed, e.g. an empty list or only
                // null accounts.
                operationResult.setSuccess(true);
            }
    }
}
