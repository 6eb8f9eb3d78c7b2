/*
 * Queries the bank service again for one account, one currency and one period, taken from the
 * first selected record, while holding a mutex on the account number and currency. A returned
 * error message fails the operation. An exception is logged, written to operationResult and
 * rethrown as KDException, and the mutex is released in every case.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;

public class ElecBalanceStateAccUpdateService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ElecBalanceStateAccUpdateService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector=super.getSelector();
        selector.add("currency");
        selector.add("period");
        selector.add("accountbank");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only dataEntities[0] is read; other selected records are ignored.
        DynamicObject currency = dataEntities[0].getDynamicObject("currency");
        DynamicObject accountBank = dataEntities[0].getDynamicObject("accountbank");
        String bankAccountNumber = accountBank.getString("bankaccountnumber");
        Date date = dataEntities[0].getDate("period");
        String currNumber = currency.getString("number");
        // The lock sits on the account number in bd_accountbanks under op_balancestate_acc_ plus
        // the currency number, for example op_balancestate_acc_CNY; when it is not granted nothing
        // is queried and operationResult is not touched.
        boolean locked = MutexServiceHelper.request(bankAccountNumber, "bd_accountbanks", "op_balancestate_acc_" + currNumber);
        try {
            if (locked) {
                // Begin and end are both the record's period, so exactly one period is queried for
                // a single-element account list.
                ElecBalanceAccQueryParam queryParam = new ElecBalanceAccQueryParam(Collections.singletonList(bankAccountNumber),
                        currency, date, date, true);
                ElecBalanceResult result = EBServiceFacadeFactory.getBankService().queryElecBalanceAcc(queryParam);
                // A null result counts as success; only a non-null error message fails the
                // operation.
                if (result!=null&& result.getErrMsg() != null) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(result.getErrMsg());
                } else {
                    operationResult.setSuccess(true);
                }
            }
        } catch (Exception e) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
            operationResult.setSuccess(false);
            // The stack trace goes to both the log and the message before the rethrow, and the
            // finally block still releases the mutex.
            throw new KDException(new BeErrorCode().COMMON(), e.getMessage());
        }finally {
            // Release runs even when the lock was not obtained, because the finally block does not
            // check locked.
            MutexServiceHelper.release(bankAccountNumber, "bd_accountbanks", "op_balancestate_acc_" + currNumber);
        }
    }
}
