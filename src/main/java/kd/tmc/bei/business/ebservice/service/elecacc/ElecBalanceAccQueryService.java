/*
 * Queries the bank for electronic balance statements using ElecBalanceAccQueryParam and turns each
 * returned statement into a bei_elecbalancestate_acc record. handleResultBody parses the JSON
 * reply and skips statements the parameter already marks as finished, as well as those whose
 * account number has no bank account. It then either builds a new audited record with a generated
 * bill number or, when the parameter says the query came from the bank, refreshes the amount on
 * the existing record. New records are saved in one batch and changed ones updated in another,
 * both after the loop. The shared ElecBalanceResult carries the number of new records, or the
 * error message set by the failure hooks.
 */
package kd.tmc.bei.business.ebservice.service.elecacc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.BalanceStatementAccRequestBuilder;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceStatementDetail;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceStatementResponseBody;

/**
 * 查询电子对账单服务接口
 */
public class ElecBalanceAccQueryService implements IEBService<ElecBalanceResult> {

    private static final Log logger = LogFactory.getLog(ElecBalanceAccQueryService.class);

    /**
     * Returned by getEBResult; handleResultBody stores the count of newly created records, and
     * rollback and handleEBException store the error message.
     */
    private final ElecBalanceResult result = new ElecBalanceResult();
    /**
     * Supplies the request builder input, the finished-key set, the currency used for every record
     * and the isQueryFromBank switch that enables updates.
     */
    private final ElecBalanceAccQueryParam queryParam;

    public ElecBalanceAccQueryService(ElecBalanceAccQueryParam elecBalanceAccQueryParam) {
        this.queryParam = elecBalanceAccQueryParam;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
        // do nothing
    }

    @Override
    public void rollback(String errMsg, Exception ex) {
        // Only the message is kept in the result; the exception is neither logged nor rethrown
        // here.
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String logNo, String errMsg, Exception ex) {
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // An empty body is an error and is thrown as EBBizNCException, instead of being counted as
        // zero statements.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        //解析查询对账单返回报文
        BalanceStatementResponseBody balanceStatementResponseBody = JSON.parseObject(resultBody, new TypeReference<BalanceStatementResponseBody>() {
        });
        List<BalanceStatementDetail> details = balanceStatementResponseBody.getBalanceStatements();
        // With no statement details nothing is saved and the result count is not set; only a log
        // line is written.
        if (EmptyUtil.isNoEmpty(details) && details.size() > 0) {
            // Creation and update are kept in separate lists because they go through different
            // save calls after the loop.
            List<DynamicObject> saveList = new ArrayList<>(details.size());
            List<DynamicObject> updateList = new ArrayList<>(details.size());
            for (BalanceStatementDetail balanceStatementDetail : details) {
                // 账号
                String accNo = balanceStatementDetail.getAccNo();
                String month = balanceStatementDetail.getMonth();
                // 完成标识
                Set<String> finishKeySet = queryParam.getFinishKey();
                // When the finished-key set is empty, no detail is skipped by this check.
                if (CollectionUtils.isNotEmpty(finishKeySet)) {
                    // 账号+币别+期间
                    String finishKey = accNo + balanceStatementDetail.getCurrency() + month;
                    // The key is a plain concatenation of account number, the detail's currency
                    // text and the month, with no separator; for example, account "6222", currency
                    // "CNY" and month "m" give "6222CNYm", so the parameter's keys must be built
                    // the same way.
                    if (finishKeySet.contains(finishKey)) {
                        continue;
                    }
                }
                // An account number the system does not know is skipped.
                DynamicObject bankAcct = getBankAcctByNo(accNo);
                if (bankAcct == null) {
                    continue;
                }
                // 期间
                Date period = DateUtils.stringToDate(month, "yyyyMM");
                // 根据银行户，期间，币别查询是否已存在对账
                QFilter qFilter = new QFilter("accountbank", "=", bankAcct.getPkValue());
                // The filter and new records use the parameter's currency; the detail's own
                // currency is used only for the finished key and the log line.
                qFilter.and("currency", "=", queryParam.getCurrency().getPkValue());
                qFilter.and("period", "=", period);
                // Only id, amount and the modify fields are loaded, which is all the update branch
                // changes.
                DynamicObject[] states = TmcDataServiceHelper.load(getEntityName(), "id,amount,modifytime,modifier", qFilter.toArray());
                logger.info("账号{},币别{},所属期间{},是否存在{}", accNo, balanceStatementDetail.getCurrency(), month, EmptyUtil.isNoEmpty(states));
                // With no stored record for this account, currency and period, a new one is built
                // field by field.
                if (EmptyUtil.isEmpty(states)) {
                    DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(getEntityName());
                    // The bill type is set to the entity name itself.
                    bill.set("billtype", getEntityName());
                    bill.set("accountbank", bankAcct.getPkValue());
                    // Bank type, company and bank come from the linked data of the account loaded
                    // by getBankAcctByNo, so they rely on the fields listed in its select string.
                    bill.set("banktype", bankAcct.getDynamicObject("bank.bank_cate").getPkValue());
                    bill.set("currency", queryParam.getCurrency().getPkValue());
                    bill.set("period", period);
                    bill.set("company", bankAcct.getDynamicObject("company").getPkValue());
                    bill.set("bank", bankAcct.getDynamicObject("bank"));
                    String balance = balanceStatementDetail.getBalance();
                    // An empty balance leaves amount unset rather than zero; a non-numeric balance
                    // makes new BigDecimal throw, which ends the handling before anything is
                    // saved.
                    if (EmptyUtil.isNoEmpty(balance)) {
                        bill.set("amount", new BigDecimal(balance));
                    }
                    bill.set("stateno", balanceStatementDetail.getStatementNo());
                    // 设置状态为已查询对账单
                    bill.set("bankstatus", ElecStatementStatusEnum.OP.getValue());
                    // 获取到是否存在回单
                    bill.set("isfile", balanceStatementDetail.getFlag());
                    // The raw flag is stored as isfile, and only a flag of 1 adds a url entry row
                    // holding the file path.
                    if (balanceStatementDetail.getFlag() == 1) {
                        DynamicObjectCollection urlEntry = bill.getDynamicObjectCollection("urlentry");
                        DynamicObject urlAddNew = urlEntry.addNew();
                        String filePath = balanceStatementDetail.getFilePath();
                        urlAddNew.set("e_fileservicepath", filePath);
                        // The suffix is the text from the last dot, dot included; for example,
                        // "dir/stmt.pdf" gives ".pdf", and a path with no dot leaves e_filesuffix
                        // unset.
                        if (filePath.contains(".")) {
                            urlAddNew.set("e_filesuffix", filePath.substring(filePath.lastIndexOf(".")));
                        }
                    }
                    bill.set("datasource", DataSourceEnum.FROMBANK.getValue());
                    // One timestamp is reused for the join, create and modify fields, so they are
                    // identical on a new record.
                    Date curTime = DateUtils.getCurrentTime();
                    // 加入时间
                    bill.set("jointime", curTime);
                    // 加入日期(从银行系统)
                    bill.set("joindate", curTime);
                    // 创建时间
                    bill.set("createtime", curTime);
                    // 创建人
                    bill.set("creator", RequestContext.get().getCurrUserId());
                    // 上次修改时间
                    bill.set("modifytime", curTime);
                    // 上次修改人
                    bill.set("modifier", RequestContext.get().getCurrUserId());
                    // New records are stored already in the audited bill status.
                    bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                    // 根据单据编码规则服务生成单据编号
                    String billNo = CodeRuleHelper.generateNumber(getEntityName(), bill, null, null);
                    // The number comes from the coding rule service for this entity and is
                    // requested after the other fields are set, so the rule receives the filled
                    // bill.
                    bill.set("billno", billNo);
                    // The lookup above reads stored data only, so two details in one reply with
                    // the same account, currency and period each produce a new record here.
                    saveList.add(bill);
                } else if (EmptyUtil.isNoEmpty(states) && queryParam.isQueryFromBank()) {
                    // Existing records are changed only when isQueryFromBank is true, otherwise
                    // the detail is ignored; only the first matching record is touched.
                    DynamicObject state = states[0];
                    state.set("modifytime", DateUtils.getCurrentTime());
                    state.set("modifier", RequestContext.get().getCurrUserId());
                    // As for new records, an empty balance leaves the stored amount unchanged.
                    String balance = balanceStatementDetail.getBalance();
                    if (EmptyUtil.isNoEmpty(balance)) {
                        state.set("amount", new BigDecimal(balance));
                    }
                    updateList.add(state);
                }
            }
            if (saveList.size() > 0) {
                logger.info(" elecBalanceAccQuery[addNewData]:" + saveList.size());
                // New records are saved before existing ones are updated, and each batch call runs
                // only when its list is non-empty.
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
            if (updateList.size() > 0) {
                logger.info(" elecBalanceAccQuery[updateData]:" + updateList.size());
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            // The count covers only newly created records; for example, three new and two
            // refreshed give 3.
            result.setCount(saveList.size());
        } else {
            logger.info(" detail is null [" + "elecBalanceAccQuery" + "] ");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The outgoing request is built from the same query parameter that supplies the currency
        // and the finished keys.
        return new BalanceStatementAccRequestBuilder(queryParam);
    }

    public String getEntityName() {
        return "bei_elecbalancestate_acc";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The bank log is tagged with the state entity and the organization of the current
        // request.
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(getEntityName());
        bankLogInfo.setOrgid(RequestContext.get().getOrgId());
        return bankLogInfo;
    }

    @Override
    public ElecBalanceResult getEBResult() {
        return result;
    }

    public Long getBankCateId() {
        return null;
    }

    /**
     * Looks up the bank account by account number through the cache helper, loading id, company,
     * bank and the bank's category used when building new records.
     */
    private DynamicObject getBankAcctByNo(String acctNo) {
        QFilter filter = new QFilter("bankaccountnumber", "=", acctNo);
        return TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,company,bank,bank.bank_cate",
                filter.toArray());
    }

}
