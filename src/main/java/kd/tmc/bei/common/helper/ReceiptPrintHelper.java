/*
 * Supports printing of electronic receipts and statements. It matches print templates from a
 * configuration setting, reprints through BeiPrintHelper, resolves a stored file name to a real
 * path, and turns an image into a one-page PDF. For the image, bytes are read with BeiHelper,
 * decoded and flattened to RGB, and re-encoded as JPEG. A minimal PDF is then written by hand
 * around the JPEG bytes.
 */
package kd.tmc.bei.common.helper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Settings;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.util.StringUtils;

/**
 * 电子回单、电子对账单的打印与文件处理
 */
public class ReceiptPrintHelper {

    private static final Log logger = LogFactory.getLog(ReceiptPrintHelper.class);

    /**
     * 单据匹配的打印模板。模板由参数 printtpl.&lt;单据实体&gt; 设置（多个模板编码以逗号分隔），
     * 列表与单据打印使用相同的模板；未设置时返回空Map
     *
     * @return 单据id - 匹配的模板
     */
    public static Map<Object, Set<MatcherTpl>> getMatchReceiptTemplate(String appId, String formId, Set<Long> pkIds,
                                                                         ViewType viewType, String pageId) {
        // Bills get an entry only when a template setting exists. With a blank or missing setting
        // the map is empty, even for non-empty pkIds.
        Map<Object, Set<MatcherTpl>> result = new HashMap<>(pkIds.size());
        String templates = Settings.get("printtpl." + formId);
        if (StringUtils.isBlank(templates)) {
            return result;
        }
        for (Long pkId : pkIds) {
            Set<MatcherTpl> matched = new LinkedHashSet<>();
            // Example: a setting of tplA, tplB,, gives {tplA, tplB} for every bill, with blank
            // pieces skipped and each code trimmed. The split runs once per bill, so each bill
            // owns its own set.
            for (String templateId : templates.split(",")) {
                if (StringUtils.isNotBlank(templateId)) {
                    matched.add(new MatcherTpl(templateId.trim()));
                }
            }
            result.put(pkId, matched);
        }
        return result;
    }

    /**
     * 按模板重新打印电子回单
     */
    public static PrtAttach doNewPrint(String pageId, String formId, String templateId, Object pkId) {
        // Delegates to BeiPrintHelper, so it also returns null when no file path is produced.
        return BeiPrintHelper.doNewPrint(pageId, formId, templateId, pkId);
    }

    /**
     * 电子回单文件的实际路径：uploadfilename 既无'.'也无'/'时为文件服务的文件标识，转为实际路径，
     * 转换失败时保留原值；为空时返回空文本
     */
    public static String getRealUploadUrl(DynamicObject receipt) {
        String uploadFileName = receipt.getString("uploadfilename");
        if (StringUtils.isEmpty(uploadFileName)) {
            return "";
        }
        // A value that already looks like a file name or path, such as a/b.pdf, is returned
        // unchanged without asking the file service.
        if (uploadFileName.contains(".") || uploadFileName.contains("/")) {
            return uploadFileName;
        }
        try {
            return FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(uploadFileName);
        } catch (Exception e) {
            logger.error("获取文件真实路径失败", e);
            // On failure the raw value is returned and the error only logged, so this method does
            // not throw.
            return uploadFileName;
        }
    }

    /**
     * 图片转为单页PDF并加入列表
     *
     * @param url   图片文件地址，image 为空时从该地址读取
     * @param image 图片内容
     */
    public static void imageConvertPdf(String url, List<byte[]> resList, InputStream image) throws IOException {
        // A supplied stream is read but not closed here. Without one, a failed read from url
        // yields an empty array, which ImageIO cannot decode, so it ends in the exception below.
        byte[] bytes = image != null ? BeiHelper.readAll(image) : BeiHelper.getPdfPutStream(url);
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
        // ImageIO.read returns null for data it cannot decode, and this is turned into a business
        // error naming the url.
        if (source == null) {
            throw new KDBizException(ResManager.loadKDString("无法识别的图片文件：%s", "ReceiptPrintHelper_0", "tmc-bei-common", url));
        }
        // JPEG 不支持透明通道，先转为RGB
        BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Drawing onto a white background fills transparent pixels with white before the alpha
        // channel is dropped.
        rgb.createGraphics().drawImage(source, 0, 0, Color.WHITE, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", jpeg);
        // The RGB size is passed so one image pixel maps to one PDF point on the page.
        resList.add(jpegToPdf(jpeg.toByteArray(), rgb.getWidth(), rgb.getHeight()));
    }

    /**
     * 一页PDF，页面大小即图片大小，图片以DCTDecode嵌入
     */
    private static byte[] jpegToPdf(byte[] jpeg, int width, int height) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Holds the byte position of each object header, in order. The xref table must list these
        // exact offsets.
        List<Integer> offsets = new ArrayList<>(5);
        write(pdf, "%PDF-1.4\n");
        // The content stream scales the unit image square to the full page. For an 800 by 600
        // image it reads q 800 0 0 600 0 0 cm /Im0 Do Q.
        String content = "q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q";
        // Objects are numbered by array position plus one: 1 catalog, 2 page tree, 3 page, 4
        // image, 5 content. References such as 4 0 R and 5 0 R depend on this order.
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + width + " " + height
                        + "]/Resources<</XObject<</Im0 4 0 R>>>>/Contents 5 0 R>>",
                null,
                "<</Length " + content.length() + ">>\nstream\n" + content + "\nendstream"};
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.size());
            write(pdf, (i + 1) + " 0 obj\n");
            // The null slot marks the image object, whose binary JPEG data cannot be held in a
            // String and is written directly.
            if (objects[i] == null) {
                write(pdf, "<</Type/XObject/Subtype/Image/Width " + width + "/Height " + height
                        + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length " + jpeg.length + ">>\nstream\n");
                pdf.write(jpeg);
                write(pdf, "\nendstream");
            } else {
                write(pdf, objects[i]);
            }
            write(pdf, "\nendobj\n");
        }
        // The byte position of the xref table, which startxref must point to.
        int xref = pdf.size();
        // The table has objects.length + 1 entries, six here, because entry 0 is the required free
        // head with generation 65535.
        StringBuilder tail = new StringBuilder("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (Integer offset : offsets) {
            // Each entry is exactly 20 bytes: a ten-digit zero-padded offset, a space, a
            // five-digit generation, a space, n, and a space plus newline. An offset of 123
            // becomes 0000000123 00000 n.
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, tail.toString());
        return pdf.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        // ISO-8859-1 writes each char of these ASCII strings as one byte, so pdf.size() offsets
        // and the content length in chars both equal byte counts.
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
