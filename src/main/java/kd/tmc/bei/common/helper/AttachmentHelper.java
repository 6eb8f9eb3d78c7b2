/*
 * Copies every attachment listed in one bill's attachment panel into another bill's panel. Each
 * file is read from the attachment file service and uploaded again under a path built from the
 * target. The target panel is then given records that point to the new files.
 */
package kd.tmc.bei.common.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件处理
 */
public class AttachmentHelper {

    /**
     * 把源单附件面板中的附件复制到目标单据的附件面板：文件另存一份，目标单据引用新文件
     */
    public static void copyAttachment(String srcEntity, Object srcBillId, String srcPanel,
                                      String targetEntity, Object targetBillId, String targetPanel) throws Exception {
        // Each returned map must hold name and url as strings, because both are cast to String
        // below.
        List<Map<String, Object>> srcAttachments = AttachmentServiceHelper.getAttachments(srcEntity, srcBillId, srcPanel, false);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<Map<String, Object>> copies = new ArrayList<>(srcAttachments.size());
        for (Map<String, Object> srcAttachment : srcAttachments) {
            String name = (String) srcAttachment.get("name");
            // Example: target entity cas_paybill, bill id 100, panel attachmentpanel and name
            // a.pdf give attachment/cas_paybill/100/attachmentpanel/a.pdf.
            String path = String.join("/", "attachment", targetEntity, String.valueOf(targetBillId), targetPanel, name);
            String url;
            // try-with-resources closes the source stream even if the upload fails. That exception
            // then leaves the method before any target record is written.
            try (InputStream in = fileService.getInputStream((String) srcAttachment.get("url"))) {
                url = fileService.upload(path, in);
            }
            // The copy keeps every other key of the source record, such as name, and swaps only
            // url for the new file.
            Map<String, Object> copy = new LinkedHashMap<>(srcAttachment);
            copy.put("url", url);
            copies.add(copy);
        }
        // With no source attachments, no upload call is made and the target is left untouched.
        if (!copies.isEmpty()) {
            AttachmentServiceHelper.upload(targetEntity, targetBillId, targetPanel, copies);
        }
    }
}
