package kd.tmc.fbp.common.ofd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Treasury base library stand-in: OFD files. No OFD library is at hand, so an ".ofd" file here has
 * the plainest layout: a ZIP archive whose entry {@code content.json} holds the file's structured
 * data as JSON (a receipt: the JSON of {@code kd.tmc.fbp.common.bean.Receipt}; a statement: of
 * {@code kd.tmc.fbp.common.bean.Reconciliation}). Whoever writes such files (the stand-in bank)
 * writes this layout.
 */
public class OfdConvertUtil {
    private static final int LINES_PER_PAGE = 56;

    /** The JSON text of the content.json entry of an OFD file. */
    public static String readContent(InputStream ofd) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(ofd, StandardCharsets.UTF_8)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if ("content.json".equals(entry.getName())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int read = zip.read(buffer); read > 0; read = zip.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new IOException("Not an OFD file: no content.json");
    }

    /**
     * A one-page PDF listing the OFD file's content, one "name: value" line per field (list items
     * as name[i].field); lines beyond the page are left out, characters beyond ASCII written as
     * \\uXXXX.
     */
    public static byte[] convertToPdfNew(byte[] ofd) throws IOException {
        List<String> lines = new ArrayList<>();
        flatten("", JSON.parseObject(readContent(new ByteArrayInputStream(ofd)), Feature.OrderedField), lines);
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 14 TL 40 800 Td\n");
        for (String line : lines.subList(0, Math.min(lines.size(), LINES_PER_PAGE))) {
            text.append('(').append(pdfText(line)).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void flatten(String prefix, Object value, List<String> lines) {
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                flatten(prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey(), entry.getValue(), lines);
            }
        } else if (value instanceof JSONArray) {
            JSONArray items = (JSONArray) value;
            for (int i = 0; i < items.size(); i++) {
                flatten(prefix + "[" + i + "]", items.get(i), lines);
            }
        } else {
            lines.add(prefix + ": " + value);
        }
    }

    /** The line as PDF string text: ASCII only, \ ( ) escaped. */
    private static String pdfText(String line) {
        StringBuilder out = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') {
                out.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                out.append(String.format("\\\\u%04X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
