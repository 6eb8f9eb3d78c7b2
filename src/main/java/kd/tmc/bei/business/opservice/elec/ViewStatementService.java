/*
 * Builds one merged PDF preview for the selected electronic statements and shows it to the user.
 * openStatementById loads the statements, and showStatement calls getPdfUrl, then either reports
 * the collected errors or opens the result. getPdfUrl turns each statement into PDF bytes in one
 * of two ways: from its uploaded files (PDF read directly, OFD converted, anything else converted
 * from images), or by printing it with a matched print template, whose output URLs readTemplate
 * reads back. finlyOpenForm merges all the bytes into one PDF URL, and openForm opens it directly
 * or in a print-preview tab.
 */
package kd.tmc.bei.business.opservice.elec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.BeiPrintHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ViewStatementService {
    private static final Log logger = LogFactory.getLog(ViewStatementService.class);

    /**
     * Each key is parsed from its string form, so a non-numeric key throws NumberFormatException
     * before anything loads. When no statement matches, the method returns and the user sees no
     * message.
     */
    public void openStatementById(IFormView view, Object[] pks, String key) {
        List<Long> pkList = new ArrayList<>(10);
        for (Object pk : pks) {
            pkList.add(Long.valueOf(pk.toString()));
        }
        // Only the id, the isfile flag and the file service paths of the url entries are loaded,
        // since getPdfUrl reads nothing else.
        DynamicObject[] statements = BusinessDataServiceHelper.load("bei_elecstatement", "id,isfile,urlentry.e_fileservicepath", new QFilter[]{new QFilter("id", "in", pkList)});
        if (statements == null || statements.length == 0) {
            return;
        }
        showStatement(view, statements, key);
    }

    private void showStatement(IFormView view, DynamicObject[] statements, String key) {
        List<String> errMsgList = new ArrayList<>();
        String pdfUrl = getPdfUrl(view.getPageId(), statements, errMsgList, key);
        // Errors take precedence: if any statement failed, only the joined messages are shown and
        // no PDF opens, even when other statements produced one. A null URL with no errors shows
        // nothing.
        if (!errMsgList.isEmpty()) {
            view.showErrorNotification(String.join("", errMsgList));
        } else if (pdfUrl != null) {
            openForm(view, pdfUrl);
        }
    }

    private String getPdfUrl(String pageId, DynamicObject[] statements, List<String> errMsgList, String key) {
        // listPdf holds temp-file URLs from template printing and resList holds raw PDF bytes;
        // both feed the single merge at the end.
        List<String> listPdf = new ArrayList<>();
        List<byte[]> resList = new ArrayList<>();
        String getStatementUrlError = new BeiBizResource().getGetStatementUrlError();
        for (DynamicObject statement : statements) {
            DynamicObjectCollection urlEntry = statement.getDynamicObjectCollection("urlentry");
            // The missing-URL check applies only for the viewstatement key; with another key, a
            // file statement with no entries loops zero times and adds nothing.
            if (Objects.equals(key, "viewstatement") && EmptyUtil.isEmpty(urlEntry)) {
                errMsgList.add(getStatementUrlError);
            } else if (statement.getBoolean("isfile")) {
                try {
                    for (DynamicObject urlInfo : urlEntry) {
                        String uploadFileName = getRealUploadUrl(urlInfo);
                        if (StringUtils.isEmpty(uploadFileName)) {
                            errMsgList.add(getStatementUrlError);
                            continue;
                        }
                        // Only the ending picks the conversion, checked in lower and upper case; a
                        // mixed case such as .Pdf falls through to image conversion.
                        if (uploadFileName.endsWith("pdf") || uploadFileName.endsWith("PDF")) {
                            logger.info("PDF文件类型对账单生成的url：" + uploadFileName);
                            byte[] bytes = BeiHelper.getPdfPutStream(uploadFileName);
                            if (bytes.length != 0) {
                                resList.add(bytes);
                            } else {
                                errMsgList.add(getStatementUrlError);
                            }
                        } else if (uploadFileName.endsWith("ofd") || uploadFileName.endsWith("OFD")) {
                            byte[] bytes = OfdConvertUtil.convertToPdfNew(BeiHelper.getPdfPutStream(uploadFileName));
                            resList.add(bytes);
                        } else {
                            logger.info("其他文件类型对账单生成的url：" + uploadFileName);
                            ReceiptPrintHelper.imageConvertPdf(uploadFileName, resList, null);
                        }
                    }
                } catch (Exception e) {
                    // Any failure skips the remaining entries of this statement and adds one
                    // error, while bytes already added for earlier entries stay in resList.
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                    errMsgList.add(getStatementUrlError);
                }
            } else {
                Long statementId = statement.getLong("id");
                try {
                    // 获取对账单模板
                    Map<Object, Set<MatcherTpl>> statementTemplate = ReceiptPrintHelper.getMatchReceiptTemplate("bei", "bei_elecstatement", Collections.singleton(statementId), ViewType.LIST, pageId);
                    // The empty-string key is dropped before the emptiness check, so a result
                    // holding only that key counts as no template match.
                    statementTemplate.remove("");
                    logger.info("ViewStatementService templateForm.size=" + statementTemplate.size());
                    if (!statementTemplate.isEmpty()) {
                        for (MatcherTpl template : statementTemplate.get(statementId)) {
                            String templateId = template.getTplId();
                            logger.info("ViewStatementService templateForm.keySet = " + templateId);
                            String templateFormId = MetadataDao.getNumberById(templateId);
                            logger.info("ViewStatementService templateFormId = " + templateFormId);
                            //获取pdfPath路径
                            String url = PrintServiceHelper.createPdfUrl(pageId, "bei_elecstatement", templateFormId, new Long[]{statementId});
                            // A non-empty URL is a temp-file cache key read later by readTemplate;
                            // otherwise the statement is printed directly and each attachment file
                            // is read into bytes.
                            if (StringUtils.isNotEmpty(url)) {
                                listPdf.add(url);
                            } else {
                                PrtAttach attach = BeiPrintHelper.doNewPrint(pageId, "bei_elecstatement", templateId, statement.getPkValue());
                                if (Objects.nonNull(attach)) {
                                    List<PrtAttach.AttachDetail> attachDetail = attach.getAttachDetail();
                                    for (PrtAttach.AttachDetail detail : attachDetail) {
                                        byte[] pdfPutStream = BeiHelper.getPdfPutStream(detail.getFilePath());
                                        resList.add(pdfPutStream);
                                    }
                                }
                            }
                        }
                    } else {
                        errMsgList.add(new BeiBizResource().getStatementTemplateError());
                    }
                } catch (Exception e) {
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                    // Any exception during template lookup or printing reports the template setup
                    // error rather than the not-found error.
                    errMsgList.add(new BeiBizResource().getStatementSetUpTemplateError());
                }
            }
        }
        // Template PDFs are read only after all statements are handled, so in the merged file they
        // follow every uploaded-file PDF regardless of statement order.
        readTemplate(listPdf, resList);
        String pdfUrl = null;
        try {
            // A merge failure becomes an error message and pdfUrl stays null.
            pdfUrl = finlyOpenForm(resList);
        } catch (Exception e) {
            logger.error("拼接pdf报错：", e);
            errMsgList.add(new BeiBizResource().dealPdfError());
        }
        logger.info("pdfUrl: " + pdfUrl);
        return pdfUrl;
    }

    private void readTemplate(List<String> listPdf, List<byte[]> resList) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String tempFileUrl : listPdf) {
            try (InputStream ins = tempFileCache.getInputStream(tempFileUrl)) {
                // The buffer is sized from available(), taken as the whole length of the cached
                // file; the loop reads until that many bytes arrive or the stream ends. A failed
                // read is logged and that file is left out with no message to the user.
                byte[] bytes = new byte[ins.available()];
                int len = 0;
                int size = ins.available(); // 返回文件的字节长度
                while (len < size) {
                    int result = ins.read(bytes, len, size - len);
                    len += result;
                    if (result == -1) {
                        break;
                    }
                }
                resList.add(bytes);
            } catch (IOException e) {
                logger.info("IO流失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    private String finlyOpenForm(List<byte[]> resList) {
        // With no bytes collected this returns null, so showStatement opens nothing; otherwise the
        // PDFs are merged in list order into one document under the elecstatement name.
        if (resList.size() > 0) {
            byte[] mergeMultiPdf = PrintServiceHelper.mergeMultiPdf(resList);
            NotePrintService notePrintService = new NotePrintService();
            LocaleString localeString = new LocaleString("elecstatement");
            return notePrintService.createPdfUrl(localeString, mergeMultiPdf);
        }
        return null;
    }

    private void openForm(IFormView view, String pdfUrl) {
        IFormView mainView = view.getMainView();
        // Without a main view the URL opens directly; otherwise the print-preview form opens as a
        // new main tab through the parent view, and sendFormAction pushes that action to the
        // parent's client.
        if (mainView == null) {
            view.openUrl(pdfUrl);
        } else {
            FormShowParameter parm = buildParameter(pdfUrl);
            parm.setCaption(ResManager.loadKDString("联查电子对账单", "ViewStatementService_0", "tmc-bei-business", new Object[0]));
            view.getParentView().showForm(parm);
            view.sendFormAction(view.getParentView());
        }
    }

    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }

    /**
     * 解析文件服务路径获取真实路径
     */
    private String getRealUploadUrl(DynamicObject urlInfo) {
        String uploadFileName = urlInfo.getString("e_fileservicepath");
        String realPath = "";
        if (StringUtils.isNotEmpty(uploadFileName)) {
            realPath = uploadFileName;
            // A value with neither a dot nor a slash is treated as a file service id and resolved,
            // e.g. abc123 is resolved while folder/a.pdf is used as is. A lookup failure is logged
            // and the raw value kept; an empty value yields an empty string, which getPdfUrl
            // reports as an error.
            if (!uploadFileName.contains(".") && !uploadFileName.contains("/")) {
                try {
                    FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                    realPath = attachmentFileService.getFileServiceExt().getRealPath(uploadFileName);
                } catch (Exception e) {
                    logger.error("获取文件真实路径失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
        return realPath;
    }
}
