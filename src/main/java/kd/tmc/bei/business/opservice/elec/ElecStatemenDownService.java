/*
 * Downloads electronic bank statements for each selected bank account over a period set by the
 * month operation variable. Each account is guarded by a mutex on bd_accountbanks with the
 * op_statement key. Accounts whose lock cannot be taken get an error and are skipped, and the lock
 * is always released in finally. EBStatementService.downElecStatement does the download, and a
 * non-null error message becomes an error info. Any exception aborts the whole operation with
 * BEBizException once that account's lock is released.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.EBStatementService;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;

/**
 * 按银行账户下载电子对账单
 */
public class ElecStatemenDownService extends AbstractTmcBizOppService {


    private static final Log logger = LogFactory.getLog(ElecStatemenDownService.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        // Adds the creating org id to the fields loaded for each bank account.
        sic.add("createorg.id");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<OperateErrorInfo> errorInfos  = new ArrayList<>();
        ErrorCode errorCode =  new BeErrorCode().COMMON();
        // Read once and parsed per account inside the try, so a missing or non-numeric month
        // throws there and aborts the operation through BEBizException.
        String month = this.operationVariable.get("month");
        for (DynamicObject  accountBank  : dataEntities) {
            if(accountBank !=null){
                String bankAcctId = accountBank.getString("id");
                 // Returns false when the lock cannot be taken for this account, which leads to
                 // the lock error below instead of a download.
                 boolean locked = MutexServiceHelper.request(bankAcctId,"bd_accountbanks","op_statement");
                if(locked){
                    try {
                        logger.info("获取锁成功："+bankAcctId);
                        // Example: month "3" starts on the first day of the month from
                        // DateUtils.getLastMonth(now, 3). Any value other than "0" ends on the
                        // last day of getLastMonth(now, 1), while "0" ends at the current time.
                        Date startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(new Date(),Integer.parseInt(month)));
                        Date endDate = "0".equals(month)?new Date():DateUtils.getLastDayOfMonth(DateUtils.getLastMonth(new Date(),1));
                        ElecStatementPram elecStatementPram = new ElecStatementPram(accountBank,startDate,endDate);
                        ELecStatementResult  eLecStatementResult= new EBStatementService(elecStatementPram).downElecStatement();
                        // Only a non-null error message counts as a failure for this account.
                        if(eLecStatementResult.getErrMsg() !=null){
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setLevel(ErrorLevel.Error);
                            operateErrorInfo.setMessage(eLecStatementResult.getErrMsg());
                            operateErrorInfo.setPkValue(accountBank.getLong("id"));
                            errorInfos.add(operateErrorInfo);
                        }
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        this.operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
                        this.operationResult.setSuccess(false);
                        // Throwing leaves the loop. Later accounts are not processed, and error
                        // infos gathered so far are not set on the result; the finally block still
                        // releases this account's lock.
                        throw new BEBizException(errorCode,new String[]{e.getMessage()});
                    } finally {
                        MutexServiceHelper.release(bankAcctId,"bd_accountbanks","op_statement");
                        logger.info("已释放锁："+bankAcctId);
                    }
                }else{
                    // The lock was not taken, so no download is attempted and the account gets a
                    // lock error.
                    OperateErrorInfo  operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(new BeiBizResource().getElecStatement_Lock());
                    operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));
                    errorInfos.add(operateErrorInfo);
                }
            }
        }
        // Any collected error, whether a download message or a lock failure, marks the whole
        // operation as failed, without a popup message.
        if (errorInfos.size() > 0) {
            this.operationResult.setSuccess(false);
            this.operationResult.setAllErrorInfo(errorInfos);
            this.operationResult.setShowMessage(false);
        } else {
            this.operationResult.setSuccess(true);
        }
    }
}
