package kd.bos.servicehelper.print;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Database;
import kd.bos.host.Files;

/** Host platform stand-in: stores a printed file and returns its URL. */
public class NotePrintService {
    public String createPdfUrl(LocaleString name, byte[] content) {
        return Files.put("tempfile/" + name + "-" + Database.nextId() + ".pdf", content);
    }
}
