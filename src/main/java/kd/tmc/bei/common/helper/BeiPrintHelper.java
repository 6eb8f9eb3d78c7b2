/*
 * Prints one bill with a given template to a PDF and wraps the resulting file path in a print
 * attachment.
 */
package kd.tmc.bei.common.helper;

import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 打印
 */
public class BeiPrintHelper {

    /**
     * 按模板重新打印单据，返回打印生成的文件；未生成文件时为null
     */
    public static PrtAttach doNewPrint(String pageId, String formId, String templateId, Object pkId) {
        // The single pk is passed as a one-element array, so the file holds just that bill.
        String filePath = PrintServiceHelper.createPdfUrl(pageId, formId, templateId, new Object[]{pkId});
        // A null or empty path means no file was produced, and callers get null rather than an
        // empty attachment.
        if (StringUtils.isEmpty(filePath)) {
            return null;
        }
        PrtAttach attach = new PrtAttach();
        attach.getAttachDetail().add(new PrtAttach.AttachDetail(filePath));
        return attach;
    }
}
