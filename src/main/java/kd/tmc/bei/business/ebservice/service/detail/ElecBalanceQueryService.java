/*
 * Turns a bank response about electronic balance reconciliation statements into saved
 * bei_elecbalancestate bills. handleResultBody parses the JSON body and skips each detail whose
 * protocol, reconciliation number and year-month key is in the query parameter's finished set.
 * Every other detail either refreshes a stored bill, merges into a bill built earlier from the
 * same response, or creates a new bill. File name and suffix pairs are gathered per key in two
 * path maps, so saveElecBalanceState can rebuild the attachment rows before one batch save for new
 * bills and one for updated bills. The error callbacks only record a message on the shared result,
 * and handleResultBody sets its count after saving.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.QueryElecBalanceRequestBuilder;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.BalanceReconciliationDetail;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.QueryBalanceReconciliationResponseBody;

/**
 * 查询电子余额状态对帐协议
 */
public class ElecBalanceQueryService implements IEBService<ElecBalanceResult> {

    private static final Log logger = LogFactory.getLog(ElecBalanceQueryService.class);

    /**
     * The single result object of this service instance: handleResultBody sets its count, the
     * error callbacks set its message, and getEBResult returns this same object.
     */
    private final ElecBalanceResult result = new ElecBalanceResult();
    /**
     * Supplies the finished-key set read in handleResultBody, the organization used for the bank
     * log, and the input of the request builder.
     */
    private final ElecBalanceQueryParam queryParam;

    public ElecBalanceQueryService(ElecBalanceQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public boolean validate() {
        // No checks are made before the request, so every call proceeds.
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // The exception itself is dropped; only the message reaches the result.
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception ex) {
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {

        // A null or empty body is raised as a response-is-null error instead of being parsed.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }

        //解析返回结构
        QueryBalanceReconciliationResponseBody reconciliationResponseBody = JSON.parseObject(resultBody, new TypeReference<QueryBalanceReconciliationResponseBody>() {});

        //获取明细
        List<BalanceReconciliationDetail> details;
        details = reconciliationResponseBody.getReceiptInfos();
        if (EmptyUtil.isNoEmpty(details) && details.size() > 0) {

            // The set may be null or empty, and then no detail is skipped.
            Set<String> existFinishKeySet = queryParam.getExistFinishKey();
            // New-bill and updated-bill file lists are kept apart because each is later paired
            // with its own bill map in saveElecBalanceState.
            Map<String, List<String[]>> savePathMap = new HashMap<>(5);
            Map<String, List<String[]>> updatePathMap = new HashMap<>(5);
            Map<String, DynamicObject> updateMap = new HashMap<>(details.size());
            Map<String, DynamicObject> saveMap = new HashMap<>(details.size());

            for (BalanceReconciliationDetail detail : details) {

                //协议编号
                String protocolNO = detail.getReconciliationProtocolNo();
                //对帐编号
                String reconciliationNo = detail.getReconciliationNo();
                //对帐年月
                String yyyyMM = detail.getReconciliationYearMonth();

                //三个字段组成唯一键
                String existFinishKey = protocolNO + reconciliationNo + yyyyMM;

                //银行已完成的数据不处理
                if (CollectionUtils.isNotEmpty(existFinishKeySet) && existFinishKeySet.contains(existFinishKey)) {
                    // A skipped detail is counted neither as saved nor as updated.
                    continue;
                }

                //格式化成对帐月
                Date period = DateUtils.stringToDate(yyyyMM, "yyyyMM");


                // Stored bills are matched on the same three values as the key, with the month
                // compared as the parsed period date, and on the bill type.
                QFilter filter1 = new QFilter("protocol", "=", protocolNO);
                QFilter filter2 = new QFilter("stateno", "=", reconciliationNo);
                QFilter filter3 = new QFilter("period", "=", period);
                QFilter filter4 = new QFilter("billtype", "=", "bei_elecbalancestate");
                // One database load per detail, reading only the fields that this method changes
                // or reads back.
                DynamicObject[] storedBills = BusinessDataServiceHelper.load("bei_elecbalancestate",
                        "id,modifytime,modifier,banktype,company,accountcompany,urlentry,urlentry.e_fileservicepath,urlentry.e_filesuffix",
                        new QFilter[]{filter1, filter2, filter3, filter4});

                // A detail is merged instead of added when a stored bill matches, or when an
                // earlier detail in this response already built a new bill for the key. A stored
                // bill takes precedence, so a key seen twice with a stored bill is updated twice
                // but put into updateMap once.
                if (storedBills.length > 0 || saveMap.containsKey(existFinishKey)) {
                    DynamicObject existObj;
                    // Only stored bills get modifier fields; a bill still pending in saveMap keeps
                    // the creator values set when it was built.
                    if (storedBills.length > 0) {
                        existObj = storedBills[0];
                        existObj.set("modifytime", DateUtils.getCurrentTime());
                        existObj.set("modifier", RequestContext.get().getCurrUserId());
                    } else {
                        existObj = saveMap.get(existFinishKey);
                    }

                    //存在已有组织信息
                    setOrgProtocol(existObj, protocolNO);

                    // 是否有回单标志：0没有， 1有
                    if (reconciliationResponseBody.getFileFlag() == 1) {

                        //文件路径及后缀
                        String[] fileInfo = new String[2];
                        //获取后缀，先判断然后预防
                        DynamicObjectCollection urlEntry = existObj.getDynamicObjectCollection("urlentry");
                        // Clearing leaves this detail's file as the bill's only row in memory;
                        // files from several details with the same key are restored together by
                        // saveElecBalanceState from the path maps.
                        urlEntry.clear();
                        DynamicObject urlAddNew = urlEntry.addNew();
                        String filePath = detail.getFilePath();
                        urlAddNew.set("e_fileservicepath", detail.getUploadFileName());
                        fileInfo[0] = detail.getUploadFileName();
                        // The suffix is taken from the file path, not the uploaded name, and keeps
                        // the dot: "a/b/rec.pdf" gives ".pdf". Without a dot, fileInfo[1] stays
                        // null and no suffix is set.
                        if (filePath.contains(".")) {
                            String fileSuffix = filePath.substring(filePath.lastIndexOf("."));
                            urlAddNew.set("e_filesuffix", fileSuffix);
                            fileInfo[1] = fileSuffix;
                        }
                        // An updated bill opens a list for its key on first sight. For a bill
                        // pending in saveMap, the list exists only if the detail that built it had
                        // a file; otherwise this file is not recorded in savePathMap.
                        if (storedBills.length > 0) {
                            if (updatePathMap.containsKey(existFinishKey)) {
                                List<String[]> urlEntryList =updatePathMap.get(existFinishKey);
                                urlEntryList.add(fileInfo);
                            } else {
                                List<String[]> urlEntryList = new ArrayList<>(5);
                                urlEntryList.add(fileInfo);
                                updatePathMap.put(existFinishKey, urlEntryList);
                            }
                        } else {
                            if (savePathMap.containsKey(existFinishKey)) {
                                List<String[]> urlEntryList =savePathMap.get(existFinishKey);
                                urlEntryList.add(fileInfo);
                            }
                        }
                    }
                    //更新数据存表
                    if (storedBills.length > 0) {
                        // Putting the same key again stores the same object, so each bill appears
                        // once in its map.
                        updateMap.put(existFinishKey, existObj);
                    } else {
                        saveMap.put(existFinishKey, existObj);
                    }
                    continue;
                }
                // No stored or pending bill exists for this key, so a new one is built.
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bei_elecbalancestate");

                //单据类型
                bill.set("billtype", "bei_elecbalancestate");
                //组织
                setOrgProtocol(bill, protocolNO);
                //对帐月
                bill.set("period", period);
                //协议编号
                bill.set("protocol", protocolNO);
                //对帐状态编号
                bill.set("stateno", reconciliationNo);
                // 是否有回单标志：0没有， 1有
                bill.set("isfile", reconciliationResponseBody.getFileFlag());

                // 是否有回单标志：0没有， 1有
                if (reconciliationResponseBody.getFileFlag() == 1) {
                    //文件路径及后缀
                    String[] fileInfo = new String[2];
                    //获取后缀，先判断然后预防
                    DynamicObjectCollection urlEntry = bill.getDynamicObjectCollection("urlentry");
                    DynamicObject urlAddNew = urlEntry.addNew();
                    String filePath = detail.getFilePath();
                    fileInfo[0] = detail.getUploadFileName();
                    urlAddNew.set("e_fileservicepath", detail.getUploadFileName());
                    if (filePath.contains(".")) {
                        String fileSuffix = filePath.substring(filePath.lastIndexOf("."));
                        urlAddNew.set("e_filesuffix", fileSuffix);
                        fileInfo[1] = fileSuffix;
                    }
                    // A fresh list for a new key; later details with this key append to it in the
                    // merge branch above.
                    List<String[]> urlEntryList = new ArrayList<>(5);
                    urlEntryList.add(fileInfo);
                    savePathMap.put(existFinishKey, urlEntryList);
                }

                // 数据来源
                bill.set("datasource", DataSourceEnum.FROMBANK.getValue());

                //创建人
                bill.set("creator", RequestContext.get().getCurrUserId());

                //创建日期
                Date curTime = DateUtils.getCurrentTime();
                // The same timestamp fills the creation and join fields.
                bill.set("createtime", curTime);
                bill.set("jointime", curTime);
                bill.set("joindate", curTime);

                //单据编号
                String billNo = CodeRuleHelper.generateNumber("bei_elecbalancestate", bill, null, null);
                // The number comes from the code rule of this entity with the bill as context,
                // drawn once per new bill, including bills that later details merge into.
                bill.set("billno", billNo);
                saveMap.put(existFinishKey, bill);

            }
            // New bills are saved before updated ones, each group as one batch.
            if (saveMap.size() > 0) {
                logger.info(" elecBalanceQuery[addNewData]:" + saveMap.size());
                saveElecBalanceState(savePathMap, saveMap);
            }
            if (updateMap.size() > 0) {
                logger.info(" elecBalanceQuery[updateData]:" + updateMap.size());
                saveElecBalanceState(updatePathMap, updateMap);
            }
            // The count is the number of distinct keys over both maps: details with keys A, A and
            // B, where only A is stored, give 2.
            result.setCount(saveMap.size() + updateMap.size());
        } else {
            logger.info(" detail is null [ElecBalanceQuery] ");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The request is built from the same parameter object that handleResultBody reads.
        return new QueryElecBalanceRequestBuilder(queryParam);
    }

    public String getEntityName() {
        return "bei_elecbalancestate";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();

        bankLogInfo.setEntityName("bei_elecbalancestate");
        // The parameter's organization is logged when it has a nonzero id; a parameter
        // organization with id 0, or none, falls back to the request context's organization.
        Long orgId = (queryParam.getOrg() != null && queryParam.getOrg().getLong("id") != 0) ?  queryParam.getOrg().getLong("id") : RequestContext.get().getOrgId();

        bankLogInfo.setOrgid(orgId);
        return bankLogInfo;
    }

    @Override
    public ElecBalanceResult getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        return "/kapi/app/receipt/receiptQuery";
    }

    public Long getBankCateId() {
        // Returns null, so this service supplies no bank category.
        return null;
    }

    /**
     * 存在银行协议编号，设置组织、主体、银行类别
     */
    private void setOrgProtocol(DynamicObject bill, String protocolNo) {
        // Only an enabled protocol with this number is read. If none is found, bank type, company
        // and account company are left as they were, which for a stored bill keeps its loaded
        // values.
        final DynamicObject orgProtocol = QueryServiceHelper.queryOne("bei_orgprotocol", "banktype.id,org.id,accountorg.id",
                new QFilter[]{new QFilter("number", "=", protocolNo), new QFilter("enable", "=", "1")});
        if (EmptyUtil.isNoEmpty(orgProtocol)) {
            bill.set("banktype", orgProtocol.getLong("banktype.id"));
            bill.set("company", orgProtocol.getLong("org.id"));
            bill.set("accountcompany", orgProtocol.getLong("accountorg.id"));
        }
    }

    /**
     * For each key with two or more recorded files, the bill's attachment entry is rebuilt with
     * one row per file in the order the details arrived; a key with one file keeps the row written
     * in handleResultBody. Each key in the path map must also be in the bill map, since the bill
     * is read by that key.
     */
    private void saveElecBalanceState(Map<String, List<String[]>> savePathMap, Map<String, DynamicObject> saveMap) {
        savePathMap.forEach((existKey, pathList) -> {
            if (pathList.size() > 1) {
                DynamicObject bill = saveMap.get(existKey);
                DynamicObjectCollection urlEntry = bill.getDynamicObjectCollection("urlentry");
                urlEntry.clear();
                for (String[] fileInfo : pathList) {
                    DynamicObject urlAddNew = urlEntry.addNew();
                    urlAddNew.set("e_fileservicepath", fileInfo[0]);
                    // A missing suffix leaves the row's suffix unset.
                    if (StringUtils.isNotEmpty(fileInfo[1])) {
                        urlAddNew.set("e_filesuffix", fileInfo[1]);
                    }
                }
            }
        });
        // Every bill in the map is saved in one call, including bills without files.
        SaveServiceHelper.save(saveMap.values().toArray(new DynamicObject[]{}));
    }
}
