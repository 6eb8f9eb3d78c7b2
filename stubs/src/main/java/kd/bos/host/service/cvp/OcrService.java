package kd.bos.host.service.cvp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

/**
 * AI application stand-in: the OCR service (ai/cvp OcrService). The "image" is a UTF-8 CSV text:
 * its first line names the fields, each further line is one recognised row. The answer is the JSON
 * {requestId, data}: data holds the rows (field → value), for a receipt (bei_elecreceipt) its first row.
 */
public class OcrService {

    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData) {
        String[] lines = new String(Base64.getDecoder().decode(imageData), StandardCharsets.UTF_8).split("\\r?\\n");
        String[] keys = lines[0].split(",", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            String[] values = lines[i].split(",", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int k = 0; k < keys.length; k++) {
                row.put(keys[k].trim(), k < values.length ? values[k].trim() : "");
            }
            rows.add(row);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("requestId", UUID.randomUUID().toString());
        result.put("data", "bei_elecreceipt".equals(businessObject) ? (rows.isEmpty() ? null : rows.get(0)) : rows);
        return JSON.toJSONString(result);
    }
}
