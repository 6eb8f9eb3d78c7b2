package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

/** Host platform stand-in: the files a print run made. */
public class PrtAttach {
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /** One printed file. */
    public static class AttachDetail {
        private final String filePath;

        public AttachDetail(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
