package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.util.List;

import kd.bos.host.Printer;

/** Host platform stand-in: prints records to files (see kd.bos.host.Printer). */
public class PrintServiceHelper {
    public static String createPdfUrl(String pageId, String formId, String templateId, Object[] pkIds) {
        return Printer.print(formId, templateId, pkIds);
    }

    /** Joins the printed files one after the other. */
    public static byte[] mergeMultiPdf(List<byte[]> files) {
        // Plain byte join, not a real PDF merge.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] file : files) {
            out.write(file, 0, file.length);
        }
        return out.toByteArray();
    }
}
