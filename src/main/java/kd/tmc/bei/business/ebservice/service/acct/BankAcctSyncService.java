/*
 * Pushes one or several bank accounts, marked live or deactivated, to the bank-enterprise service
 * through the IEBService hooks. Both constructors fill the account list that validate checks and
 * the request builder sends. They also keep the first account for logging and the bank category
 * lookup. Every hook writes its outcome into the one shared EBResult, which getEBResult returns.
 */
package kd.tmc.bei.business.ebservice.service.acct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.BankAcctSyncRequestBuilder;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;

public class BankAcctSyncService implements IEBService<EBResult> {
    /**
     * First account of the list; the log entry and the bank category come from this account alone,
     * even for a batch.
     */
    private DynamicObject bankAcct;
    private List<DynamicObject> bankAccts = new ArrayList<>();
    private boolean isDelete;
    private EBResult result;

    public BankAcctSyncService(DynamicObject bankAcct, boolean isDelete) {
        this.bankAcct = bankAcct;
        this.isDelete = isDelete;
        bankAccts.add(bankAcct);
        result = new EBResult();
    }

    /**
     * The list must hold at least one account, since get(0) throws on an empty list; the caller's
     * list itself replaces the field's initial empty list.
     */
    public BankAcctSyncService(List<DynamicObject> bankAccts, boolean isDelete) {
        this.bankAcct = bankAccts.get(0);
        this.bankAccts = bankAccts;
        this.isDelete = isDelete;
        result = new EBResult();
    }

    @Override
    public boolean validate() {
        // Stops at the first account whose opening bank has no city and records an ERROR result
        // whose message carries that bank's name; accounts after it are not checked.
        if (bankAccts.size() > 0) {
            for (DynamicObject account : bankAccts) {
                DynamicObject finOrg = TmcDataServiceHelper.loadSingle(account.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                String finOrgName = finOrg.getString("name");
                if (finOrg.get("city") == null) {
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(ResManager.loadKDString("保存失败。开户行【%s】缺少城市信息无法同步银行账户给银企，请先完善“合作金融机构”。", "AcctSyncServiceStragety_6", "tmc-bei-business", finOrgName));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
    }

    /**
     * Any response body that reaches this hook counts as success; its content is not read.
     */
    @Override
    public void handleResultBody(String resultBody) {
        result.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new BankAcctSyncRequestBuilder(bankAccts, isDelete);
    }

    public String getEntityName() {
        return "bd_accountbanks";
    }


    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankAcctLog(bankAcct);
    }

    @Override
    public EBResult getEBResult() {
        return this.result;
    }

    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bankAcct);
    }
}
