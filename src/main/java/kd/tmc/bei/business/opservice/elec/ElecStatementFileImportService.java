/*
 * Imports one electronic bank statement into a bei_elecstatement bill. The process method first
 * checks an app-cache flag keyed by page id, so an import can be cancelled. It then parses the
 * json operation variable into a Reconciliation and resolves its account number and currency code
 * to bd_accountbanks and bd_currency records. With these it finds the bill for that account,
 * currency, month and data source, or creates an audited one with a generated bill number. It then
 * rewrites the header balances, appends one entry row per detail record (clearing old rows first
 * when iscover is true), appends a row for the file URL and saves; genAmountField turns empty
 * amount text into null.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.BalanceDirectionEnum;
import kd.tmc.bei.common.helper.CodeRuleHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.bean.Reconciliation;
import kd.tmc.fbp.common.bean.ReconciliationRecord;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecStatementFileImportService extends  AbstractTmcBizOppService{

    private static final Log logger = LogFactory.getLog(ElecStatementFileImportService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> variables = getOperationVariable();
        // All the work needs the operation variables; without them only an error is logged and
        // nothing is saved.
        if (variables != null && !variables.isEmpty()) {
            // 判断引入取消
            String importCancel = null;
            // With no pageId the key stays empty and importCancel stays null, so the cancel branch
            // below cannot fire.
            String cacheKey = "";
            if(variables.containsKey("pageId")) {
                cacheKey = "importCancel" + variables.get("pageId");
                importCancel = AppCache.get(variables.get("appId")).get(cacheKey, String.class);
            }
            // The cancel flag is used once: its key is removed before throwing, so it cannot
            // cancel later imports on the same page.
            if(Boolean.TRUE.toString().equals(importCancel)) {
                AppCache.get(variables.get("appId")).remove(cacheKey);
                logger.info("电子对账单引入取消操作");
                // Throwing here stops the operation before any lookup or save happens.
                throw new KDException(new ErrorCode("", "operation cancel"));
            }
            logger.info("import cancel value {}", importCancel);

            String fileUrl = variables.get("fileurl");
            String jsonStr = variables.get("json");
            String isCover = variables.get("iscover");
            String dataSource = variables.get("datasource");
            //数据填充
            Date currentDate = DateUtils.getCurrentDate();
            Timestamp currentTime = DateUtils.getCurrentTime();

            // The json variable carries the whole statement, header balances and detail records,
            // mapped by fastjson onto Reconciliation.
            Reconciliation reconciliation = JSONObject.parseObject(jsonStr, Reconciliation.class);
            String accNo = reconciliation.getAccNo();
            QFilter accFilter = new QFilter("bankaccountnumber", QCP.equals, accNo);
            DynamicObject queryAcc = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id," + "createorg," + "openorg," + "bank," + "acctname", accFilter.toArray());

            String currency = reconciliation.getCurrency();
            QFilter curFilter = new QFilter("number", QCP.equals, currency);
            DynamicObject queryCur = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id," + "number," + "name", curFilter.toArray());

            String year = reconciliation.getYear();
            String month = reconciliation.getMonth();

            // Year and month text are joined and parsed with the pattern yyyyMM, so the month has
            // to be two digits to line up with the pattern; the result is the bill's period key.
            Date period = DateUtils.stringToDate(year + month, "yyyyMM");

            // Account, currency, period and data source together select the bill, so repeated
            // imports for the same month and source land in one bill.
            Long accountId = (Long)queryAcc.getPkValue();
            QFilter qFilter = new QFilter("accountbank", QCP.equals, accountId);
            Long currencyId = (Long)queryCur.getPkValue();
            qFilter.and( "currency", QCP.equals, currencyId);
            qFilter.and("period", QCP.equals, period);
            qFilter.and("datasource", QCP.equals, dataSource);
            DynamicObject elecStatement = TmcDataServiceHelper.loadSingle("bei_elecstatement", qFilter.toArray());
            // A new bill starts in audited status and takes its company from the account's
            // creating org, its account company from the opening org and its bank from the
            // account.
            if(EmptyUtil.isEmpty(elecStatement)) {
                elecStatement =  TmcDataServiceHelper.newDynamicObject("bei_elecstatement");
                Object orgId = queryAcc.getDynamicObject("createorg").getPkValue();
                elecStatement.set("billstatus", BillStatusEnum.AUDIT.getValue());
                elecStatement.set("company", orgId);
                elecStatement.set("accountcompany", queryAcc.getDynamicObject("openorg").getPkValue());
                elecStatement.set("accountbank", accountId);
                elecStatement.set("currency", currencyId);

                elecStatement.set("period", period);
                String accName = reconciliation.getAccName();
                // The account name in the statement wins; the account record's acctname is used
                // only when the statement has none.
                elecStatement.set("accountbankname", EmptyUtil.isEmpty(accName)?queryAcc.get("acctname"):accName);
                elecStatement.set("bank", queryAcc.getDynamicObject("bank").getPkValue());
                elecStatement.set("joindate", currentDate);
                elecStatement.set("jointime", currentTime);
                elecStatement.set("createtime", currentTime);
                elecStatement.set("creator", RequestContext.get().getCurrUserId());

                elecStatement.set("billtype","bei_elecstatement");
                // The coding rule is evaluated against this partly filled bill and the creating
                // org, which is why the header fields are set before the number is generated.
                String billno = CodeRuleHelper.generateNumber("bei_elecstatement", elecStatement, String.valueOf(orgId), null);
                elecStatement.set("billno", billno);
            }

            // Everything from here on is written on each import, for new and existing bills alike,
            // so the header balances reflect the latest file.
            elecStatement.set("datasource", dataSource);

            elecStatement.set("modifytime", currentTime);
            elecStatement.set("modifier", RequestContext.get().getCurrUserId());
            elecStatement.set("identificationissuer", reconciliation.getIdentificationCode());
            elecStatement.set("bankbranchnumber", reconciliation.getBankBranch());
            elecStatement.set("bankcustomercode", reconciliation.getCodeCustomer());
            elecStatement.set("isfile", true);
            // Empty balance text becomes null rather than zero; text that is not a number makes
            // the BigDecimal constructor throw NumberFormatException.
            elecStatement.set("endacctamount", genAmountField(reconciliation.getAccountBalance()));
            elecStatement.set("endretainamount", genAmountField(reconciliation.getReserveBalance()));
            elecStatement.set("endfreezeamount", genAmountField(reconciliation.getFrozenBalance()));
            elecStatement.set("endoverdraftamount", genAmountField(reconciliation.getOverdraftBalance()));
            elecStatement.set("endavailableamount", genAmountField(reconciliation.getAvailableBalance()));
            DynamicObjectCollection detailEntries = elecStatement.getDynamicObjectCollection("entryentity");
            // Only the exact string true clears the existing rows; any other value, or none,
            // appends to them.
            if("true".equals(isCover)) {
                //覆盖清空
                detailEntries.clear();
            }
            List<ReconciliationRecord> details = reconciliation.getDetails();
            // Numbering continues from the current row count: with 3 kept rows the new rows get
            // seq 3, 4 and so on; after clearing they start at 0.
            int seq = detailEntries.size();
            for (ReconciliationRecord detail : details) {
                DynamicObject addNew = detailEntries.addNew();
                addNew.set("seq", seq);
                addNew.set("e_accountbank", accountId);
                addNew.set("e_currency", currencyId);
                addNew.set("e_bookjournal", detail.getJournalAccountOfBookkeeping());
                String transDate = detail.getTransDate();
                // Empty date or time text stores null instead of being parsed.
                addNew.set("e_bookdate", EmptyUtil.isEmpty(transDate) ? null : DateUtils.stringToDate(transDate, "yyyy-MM-dd"));
                String transTime = detail.getTransTime();
                addNew.set("e_booktime", EmptyUtil.isEmpty(transTime) ? null : DateUtils.stringToDate(transTime, "yyyy-MM-dd HH:mm:ss"));
                String creditMark = detail.getIdentificationOfCreditOrDebit();
                addNew.set("e_creditmark", creditMark);
                BigDecimal transactionAmount = detail.getTransactionAmount();
                // Only a mark equal to the debit value fills the debit amount; any other mark,
                // null included, books the amount as credit.
                if(BalanceDirectionEnum.DEBIT.getValue().equals(creditMark)) {
                    addNew.set("e_debitamount", transactionAmount);
                } else {
                    addNew.set("e_creditamount", transactionAmount);
                }

                addNew.set("e_balancedirection", detail.getDebitOrCreditOfBalance());
                addNew.set("e_acctamount", genAmountField(detail.getAccountBalance()));
                addNew.set("e_oppositeacct", detail.getOppAccNo());
                addNew.set("e_oppositeacctname", detail.getOppAccName());
                addNew.set("e_remark", detail.getNote());
                addNew.set("e_elecreceiptno", detail.getNumberOfBankElectronicReceipt());
                addNew.set("e_bizproduct", detail.getTypesOfBusinessProducts());
                addNew.set("e_sourcedocument", detail.getTypeOfSourceDocument());
                addNew.set("e_sourcedocumentno", detail.getNumberOfSourceDocument());
                addNew.set("e_transactioncode", detail.getTransactionCode());
                addNew.set("e_bookkeeper", detail.getBookkeeper());
                addNew.set("e_otherbookinfo", detail.getOtherAccountingInformation());
                addNew.set("e_businessserialnumber", detail.getBusinessSerialNumber());
                seq++;
            }
            // Each import adds one file URL row; with cover on, older URL rows are dropped first,
            // so only this file's row remains.
            DynamicObjectCollection urlEntry = elecStatement.getDynamicObjectCollection("urlentry");
            if("true".equals(isCover)) {
                //覆盖清空
                urlEntry.clear();
            }
            DynamicObject urlAddNew = urlEntry.addNew();
            urlAddNew.set("e_fileservicepath", fileUrl);
            // One save writes the header, the detail rows and the URL rows together.
            SaveServiceHelper.save(new DynamicObject[]{elecStatement});
        } else {
            logger.error("OperationVariable is null.");
        }

    }

    /**
     * Returns null for empty text so missing balances stay unset; otherwise the text is parsed
     * exactly, so "1200.50" keeps a scale of 2.
     */
    private BigDecimal genAmountField(String amount) {
       return EmptyUtil.isNoEmpty(amount) ? new BigDecimal(amount) : null;
    }
}
