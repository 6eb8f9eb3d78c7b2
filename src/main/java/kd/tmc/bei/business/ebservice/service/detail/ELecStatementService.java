/*
 * Downloads bank electronic statements through the bank-enterprise service and imports each OFD
 * statement file into bei_elecstatement. As an IEBService it supplies the request builder, service
 * URL, bank category and log info for the call built from queryInfo. The response arrives in
 * handleResultBody; failures arrive in handleEBException or rollback, which only store the message
 * on downResult. handleResultBody resolves each returned file location, downloads and parses the
 * OFD file, validates it with checkReconciliation, and runs the fileimport operation. getEBResult
 * exposes the same downResult.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.DownElecStatementBuilder;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.bean.Reconciliation;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.OFDReconciliationUtils;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.statement.ElecStatementResposeBody;
import kd.tmc.fbp.webapi.ebentity.biz.statement.StatementDetail;

/**
 * 电子对账单下载服务
 */

public class ELecStatementService implements IEBService<ELecStatementResult> {
    private static final Log logger = LogFactory.getLog(ELecStatementService.class);
    /**
     * In this class only the error message is ever written to this result, so a successful run
     * returns it without any statement data.
     */
    private final ELecStatementResult downResult = new ELecStatementResult();
    /**
     * Supplies the bank account used by the request builder, the log info and the bank category
     * lookup.
     */
    private ElecStatementPram queryInfo;

    public ELecStatementService(ElecStatementPram queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
        // noop
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        downResult.setErrMsg(errMsg);

    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        downResult.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        if (StringUtils.isEmpty(resultBody)) {
            // An empty body is an error here, unlike a body whose details list is empty.
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        ElecStatementResposeBody body = JSON.parseObject(resultBody, ElecStatementResposeBody.class);
        List<StatementDetail> details = body.getDetails();
        // A null or empty details list is only logged.
        if (details != null && details.size() > 0){
            // Holds the account + currency + year + month keys already imported from this
            // response, to tell the first file of a period from repeats.
            List<String>  reconciliationKeys = new ArrayList<String>(10);
            for (StatementDetail detail : details) {
                String uploadFileName = detail.getUploadFileName();
                String realPath = uploadFileName;

                logger.info("银企云返回文件地址：" + uploadFileName);
                // A name with neither a dot nor a slash is treated as an attachment-service key
                // and resolved to a real path. If resolving fails, realPath keeps the raw name,
                // which has no ".ofd" ending, so the detail is only logged as non-OFD.
                if(!uploadFileName.contains(".") && !uploadFileName.contains("/")) {
                    try {
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        realPath = attachmentFileService.getFileServiceExt().getRealPath(uploadFileName);
                    } catch (Exception e) {
                        logger.error("获取文件真实路径失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }

                try {
                    // The file name is the last path segment, e.g. "dir/sub/a.ofd" gives "a.ofd";
                    // only names ending in ".ofd" are imported.
                    String[] pathSegments = realPath.split("/");
                    String fileName = pathSegments[pathSegments.length - 1];
                    if (fileName.endsWith(".ofd")){
                        // The file is downloaded into the working directory under its own name,
                        // e.g. "./a.ofd".
                        String desPlace = "./".concat(fileName);
                        OutputStream out = TmcAttachmentHelper.downloadFile(desPlace, realPath);

                        File ofdFile =  TmcAttachmentHelper.getFile(out,uploadFileName,desPlace);

                        // A null file skips this detail without any log entry or error.
                        if (ofdFile !=null) {
                            OFDReconciliationUtils ofdReconciliationUtils = new OFDReconciliationUtils();
                            Reconciliation reconciliation;
                            try {
                                String canonicalPath =  ofdFile.getCanonicalPath();
                                reconciliation = ofdReconciliationUtils.parseOFDStructuredData(canonicalPath);

                                if (reconciliation.getDetails().isEmpty()){
                                    logger.info("未成功解析：无对账单记录");
                                }
                            } finally {
                                // The local copy is deleted as soon as it is parsed, or fails to,
                                // before validation, so neither leaves a file behind.
                                if(!ofdFile.delete()){
                                    logger.info("文件删除失败");
                                }
                            }

                            // An empty string means the statement passed; any message aborts this
                            // detail through the catch below.
                            String errorMessage = checkReconciliation(reconciliation);
                            if (EmptyUtil.isNoEmpty(errorMessage)){
                                throw new Exception(errorMessage);
                            }

                            String currency = reconciliation.getCurrency();
                            // The key is a plain concatenation with no separators, so the same
                            // account, currency and period from two files give equal keys.
                            String reconciliationKey = reconciliation.getAccNo() + currency + reconciliation.getYear() + reconciliation.getMonth();

                            OperateOption operateOption = OperateOption.create();
                            operateOption.setVariableValue("filename", fileName);
                            operateOption.setVariableValue("fileurl", uploadFileName);
                            operateOption.setVariableValue("json", JSONObject.toJSONString(reconciliation));
                            operateOption.setVariableValue("datasource", DataSourceEnum.FROMBANK.getValue());

                            // Only the first file for a key in this response passes iscover "true"
                            // to the import; later files with the same key pass "false".
                            if (!reconciliationKeys.contains(reconciliationKey)) {
                                reconciliationKeys.add(reconciliationKey);
                                operateOption.setVariableValue("iscover", "true");
                            } else {
                                operateOption.setVariableValue("iscover", "false");
                            }

                            // The import runs on a fresh empty bei_elecstatement object; the
                            // statement content reaches it only through the option variables set
                            // above. A failed result is logged and the loop goes on to the next
                            // detail.
                            OperationResult result = TmcOperateServiceHelper.execOperate("fileimport", "bei_elecstatement", new DynamicObject[]{TmcDataServiceHelper.newDynamicObject("bei_elecstatement")}, operateOption);
                            if (!result.isSuccess()) {
                                logger.info("file [{}] import fail {}", fileName, result.getMessage());
                            }
                        }
                    }else {
                        logger.info("文件非ofd格式：" + fileName);
                    }

                } catch (Exception e) {
                    // Any failure in one detail (download, parse, validation) is rethrown and
                    // stops the remaining details. Details imported before it are not undone here.
                    logger.error(e);
                    throw new RuntimeException(e);
                }
            }
        }else {
            logger.info("银企返回信息details.size为0");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new DownElecStatementBuilder(queryInfo);
    }

    public String getEntityName() {
        return "bei_elecstatement";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName("bei_elecstatement");
        // The account number serves as the log's bill number, and the account's creating org
        // serves as its org.
        String accNo = queryInfo.getBankAcct().getString("bankaccountnumber");
        bankLogInfo.setBillNo(accNo);
        bankLogInfo.setOrgid(queryInfo.getBankAcct().getLong("createorg.id"));
        return bankLogInfo;
    }

    @Override
    public ELecStatementResult getEBResult() {
        return downResult;
    }

    public String getServiceUrl() {
        return "/kapi/app/receipt/receiptQuery";
    }

    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(queryInfo.getBankAcct());
    }


    /**
     * 校验对账单
     */
    private String checkReconciliation(Reconciliation reconciliation) {
        StringBuilder errorMessage = new StringBuilder();
        String accNo = reconciliation.getAccNo();
        if (EmptyUtil.isEmpty(accNo)){
            errorMessage.append(ResManager.loadKDString("账户为空。", "StatementImportTask_1",
                    "tmc-bei-business", new Object[0]));
        }

        String currency = reconciliation.getCurrency();
        if (EmptyUtil.isEmpty(currency)){
            errorMessage.append(ResManager.loadKDString("币别为空。", "StatementImportTask_2",
                    "tmc-bei-business", new Object[0]));
        }else {
            QFilter curFilter = new QFilter("number", "=", currency);
            DynamicObject queryCur = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id", curFilter.toArray());
            if (EmptyUtil.isEmpty(queryCur)){
                errorMessage.append(ResManager.loadKDString("校验不通过，系统中该币别不存在，不能引入新增。", "StatementImportTask_5",
                        "tmc-bei-business", new Object[0]));
            }
        }

        String year = reconciliation.getYear();
        String month = reconciliation.getMonth();

        if (EmptyUtil.isEmpty(year) || EmptyUtil.isEmpty(month)){
            errorMessage.append(ResManager.loadKDString("所属期间为空。", "StatementImportTask_3",
                    "tmc-bei-business", new Object[0]));
        }
        return errorMessage.toString();
    }

}
