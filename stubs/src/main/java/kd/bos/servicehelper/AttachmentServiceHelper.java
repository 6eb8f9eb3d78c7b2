package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Data;
import kd.bos.orm.query.QFilter;

/** Host platform stand-in: attachments of records, kept as host_attachment rows. */
public class AttachmentServiceHelper {
    /**
     * includeTemp is ignored here; the platform also returns temporary uploads when it is true.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean includeTemp) {
        QFilter filter = new QFilter("formid", "=", formId).and("billid", "=", String.valueOf(pkId)).and("panel", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("host_attachment", "name,url,size", filter.toArray())) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("name", row.getString("name"));
            attachment.put("url", row.getString("url"));
            attachment.put("size", row.getLong("size"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** Adds attachments (name, url, size) to a record's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("host_attachment");
            row.set("formid", formId);
            row.set("billid", String.valueOf(pkId));
            row.set("panel", attachKey);
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            row.set("size", attachment.get("size"));
            rows.add(row);
        }
        Data.save(rows.toArray(new DynamicObject[0]));
    }
}
