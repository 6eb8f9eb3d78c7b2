/*
 * Validates imported electronic receipt rows before they are saved. Rows not marked F are checked
 * for required fields, resolved to a company bank account, compared against existing
 * bei_elecreceipt records for likely duplicates, and checked against the current user's
 * organisation permission. Results go both to the framework's messages and into ThreadCache under
 * errorInfo and successIndex, which later steps can read by index. The operate key changes the
 * flow: under next, the first blocking problem ends validation, and a duplicate only warns.
 */
package kd.tmc.bei.business.validate.elec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.LendingDirectionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecReceiptImportValidator extends AbstractTmcBizOppValidator {

    /**
     * Compared with getOperateKey() at each decision point. Any other key, such as a plain save,
     * collects per-row errors and keeps going.
     */
    private static final String OP_NEXT = "next";   // 操作标识，保存并继续按钮
    @Override
    public List<String> getSelector() {

        // A fresh list is used instead of super.getSelector(); the names are the per-row fields
        // read in the loop.
        List<String> list = new ArrayList<String>(10);
        list.add("status");
        list.add("accountbank");
        list.add("filename");
        list.add("amount");
        list.add("currency");
        list.add("bizdate");
        list.add("detailid");
        list.add("creditdebitflag");

        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Under "next" the return statements inside this loop end the whole validation, so
        // entities after the one being processed are not checked.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
            // 如果无电子回单文件数据，提示错误
            if (EmptyUtil.isEmpty(entryEntities)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("未成功解析：无电子回单记录，请重新引入。", "ElecReceiptImportValidator_1", "tmc-bei-business", new Object[0]));
                // An entity with no rows puts nothing into ThreadCache; the next entity is
                // validated.
                continue;
            }
            // Counts rows that pass every check. It matters only when no row produced an error or
            // warning, to detect that nothing usable was parsed.
            int successCount = 0;           // 记录成功的记录数
            String operateKey = this.getOperateKey();   // 获取当前操作
            // Holds zero-based row indices, in the same numbering as the i_ prefix of the error
            // infos.
            List<Integer> successIndex = new ArrayList<>(10);    // 记录成功的数据行索引
            // Each entry's message starts with the zero-based row index and an underscore, for
            // example 2_ for the third row, so a reader can map it back to entryEntities.
            List<OperateErrorInfo> errorInfoList = new ArrayList<>(10);  // 记录需要抛出的错误数据详情
            for(int i = 0; i < entryEntities.size(); i++) {
                DynamicObject entryEntity = entryEntities.get(i);
                // Rows with status F are skipped entirely: they are neither counted as successes
                // nor recorded as errors.
                if ("F".equals(entryEntity.getString("status"))) {
                    continue;
                }
                // Created for every row that is examined, and filled and stored only when the row
                // hits an error or a duplicate.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                String bankAccountNumber = entryEntity.getString("accountbank"); // 银行账号
                BigDecimal amount = entryEntity.getBigDecimal("amount"); // 金额
                String currencyCode = entryEntity.getString("currency"); //币别
                Date bizDate = entryEntity.getDate("bizdate"); // 交易日期
                String detailId = entryEntity.getString("detailid"); // 电子回单明细ID
                String tradeType = entryEntity.getString("creditdebitflag"); // 借贷标记
                StringBuilder errorMessage = new StringBuilder();
                // The wording depends on the trade type: IN gives the receiving-account message,
                // and anything else, including an empty flag, gives the paying-account message.
                if (EmptyUtil.isEmpty(bankAccountNumber)) {
                    errorMessage.append(LendingDirectionEnum.IN.getValue().equals(tradeType) ?
                        ResManager.loadKDString("收款账户为空。", "ElecReceiptImportValidator_11", "tmc-bei-business", new Object[0]) :
                        ResManager.loadKDString("付款账户为空。", "ElecReceiptImportValidator_12", "tmc-bei-business", new Object[0])
                    );
                }
                if (EmptyUtil.isEmpty(currencyCode)) {
                    errorMessage.append(ResManager.loadKDString("币别为空。", "ElecReceiptImportValidator_3", "tmc-bei-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(amount)) {
                    errorMessage.append(ResManager.loadKDString("金额为空。", "ElecReceiptImportValidator_4", "tmc-bei-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(tradeType)) {
                    errorMessage.append(ResManager.loadKDString("借贷标记为空。", "ElecReceiptImportValidator_5", "tmc-bei-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(bizDate)) {
                    errorMessage.append(ResManager.loadKDString("交易日期为空。", "ElecReceiptImportValidator_6", "tmc-bei-business", new Object[0]));
                }
                // 如果有数据不满足，提示，且跳过当前笔不做数据新增
                if (EmptyUtil.isNoEmpty(errorMessage.toString())) {
                    // Missing-field messages are concatenated, so one row can report several. The
                    // prefix is the one-based row label: i = 0 shows as row 1.
                    this.addErrorMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + errorMessage);
                    if (OP_NEXT.equals(operateKey)) {
                        return;     // 规则校验，直接结束本次校验
                    }
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    // Recorded with Error level so that the row is excluded from successIndex by
                    // the continue below.
                    operateErrorInfo.setMessage(i + "_" + errorMessage.toString());
                    errorInfoList.add(operateErrorInfo);
                    continue;
                }

                // 按银行账号找公司银行账号
                DynamicObject accountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company,bank", new QFilter[] {
                        new QFilter("bankaccountnumber", "=", bankAccountNumber),   // 银行账号相等
                });
                // 如果找不到，跳过。
                if (EmptyUtil.isEmpty(accountBank)) {
                    // No bd_accountbanks record matches the account number. The row stops here
                    // because the company and id used below come from that record.
                    this.addErrorMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + getMessage(bankAccountNumber, 1));
                    if (OP_NEXT.equals(operateKey)) {
                        return;     // 规则校验，直接结束本次校验
                    }
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(i + "_" + getMessage(bankAccountNumber, 1));
                    errorInfoList.add(operateErrorInfo);
                    continue;
                }
                // This account id, not the raw account number, is what the duplicate filter
                // matches against existing receipts.
                Object accountBankId = accountBank.getPkValue();    // 银行账号id
                // The currency matches by number, or by name among records with issystem true.
                // Only the first result feeds the filter, and null is used when none is found.
                DynamicObject[] currencies = BusinessDataServiceHelper.load("bd_currency", "id", new QFilter[] {
                        new QFilter("number", "=", currencyCode).or(
                                new QFilter("name", "=", currencyCode).and("issystem", "=", true))
                });
                // 查找电子回单记录是否已引入。
                boolean exists = false;
                // A receipt counts as a duplicate when detailid, currency, account, description
                // and bizrefno match and the amount equals creditamount for IN or debitamount
                // otherwise. Example: an IN row with amount 100 matches only receipts whose
                // creditamount is 100.
                QFilter filter = new QFilter("id", "!=", null).and("detailid", "=", detailId)
                    .and("currency", "=", EmptyUtil.isNoEmpty(currencies) ? currencies[0].get("id") : null)
                    .and("accountbank", "=", accountBankId)
                    .and(LendingDirectionEnum.IN.getValue().equals(tradeType) ? "creditamount" : "debitamount"
                        , "=", amount)
                    .and("description", "=", entryEntity.getString("description"))
                    .and("bizrefno", "=", entryEntity.getString("bizrefno"));    // 交易参考号
                // Without an account id, exists stays false and no query is run.
                if (accountBankId != null) {
                    exists = QueryServiceHelper.exists("bei_elecreceipt", filter.toArray());
                }
                if (exists) {
                    // Runs the same filter again to fetch the receipt number shown in the message.
                    DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id, receiptno", filter.toArray());
                    String receiptNo = receipt.getString("receiptno");
                    // 如果点的是保存并继续的按钮，那么不阻止引入
                    if (OP_NEXT.equals(operateKey)) {
                        // In either branch the row continues to the permission check, so a
                        // duplicate can still count as a success and appear in successIndex.
                        this.addWarningMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + getMessage(receiptNo, 2));
                    } else {
                        // 如果点的是保存按钮，那么阻止引入。
                        this.addErrorMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + getMessage(receiptNo, 2));
                    }
                    // The stored info uses Warning level in both branches, even when the framework
                    // message above is an error.
                    operateErrorInfo.setLevel(ErrorLevel.Warning);
                    operateErrorInfo.setMessage(i + "_" + getMessage(receiptNo, 2));
                    errorInfoList.add(operateErrorInfo);
                }
                // 按银行账号所属公司判断是否有组织权限
                DynamicObject company = accountBank.getDynamicObject("company");
                Long companyId = (Long) company.getPkValue();
                long userId = RequestContext.get().getCurrUserId();
                // Permission is checked for the current user against the company that owns the
                // bank account, for bei_elecreceipt and the fixed permission item passed here.
                boolean hasPermission = TmcOrgDataHelper.hasPermission(null, userId, companyId, "bei_elecreceipt", "47150e89000000ac");
                // 无权限提示错误
                if (!hasPermission) {
                    this.addErrorMessage(extendedDataEntity, getMessage(String.valueOf(i + 1), 4) + " " + getMessage(bankAccountNumber, 3));
                    if (OP_NEXT.equals(operateKey)) {
                        return;     // 规则校验，直接结束本次校验
                    }
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(i + "_" + getMessage(bankAccountNumber, 3));
                    errorInfoList.add(operateErrorInfo);
                    continue;
                }
                // Reached only when the row passed the field, account and permission checks; a
                // duplicate warning does not prevent this.
                successCount ++;
                successIndex.add(i);
            }

            // errorInfo is written only when at least one row failed or was a duplicate. Every
            // entity writes to the same ThreadCache keys.
            if (!errorInfoList.isEmpty()) {
                ThreadCache.put("errorInfo", errorInfoList);
            } else {
                // No error infos and no successes means every row had status F. The entity then
                // gets the same message as an empty entry list, and successIndex is not written.
                if (successCount == 0) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("未成功解析：无电子回单记录，请重新引入。", "ElecReceiptImportValidator_1",
                            "tmc-bei-business", new Object[0]));
                    continue;
                }
            }
            // Written whenever the entity is not rejected above, even if the list is empty because
            // every examined row failed.
            ThreadCache.put("successIndex", successIndex);
        }

    }

    /**
     * Builds the localized text for one message kind: 1 is account not found, 2 is suspected
     * duplicate with its receipt number, 3 is no organisation permission, and 4 is the row label.
     * Any other idx returns an empty string.
     */
    private String getMessage(String param, int idx) {

        switch (idx) {
            case 1:
                return  ResManager.loadKDString(
                        "账号【%s】在银行账户中不存在，请先维护银行账户。",
                        "ElecReceiptImportValidator_7",
                        "tmc-bei-business", new Object[] {param}
                );
            case 2:
                return ResManager.loadKDString(
                        "存在疑似重复数据，电子回单号【%s】，请确认回单文件是否已经引入。",
                        "ElecReceiptImportValidator_8",
                        "tmc-bei-business", new Object[] {param}
                );
            case 3:
                return  ResManager.loadKDString(
                        "当前登录用户没有该回单文件所属银行账户【%s】的组织权限，请授权后再引入。",
                        "ElecReceiptImportValidator_9",
                        "tmc-bei-business", new Object[] {param}
                );
            case 4:
                return ResManager.loadKDString(
                        "第%s行", "ElecReceiptImportValidator_10", "tmc-bei-business", new Object[] {param}
                );
            default:
                break;
        }
        return "";
    }

}
