package kd.tmc.fbp.webapi.ebentity.biz.statement;

/** Treasury base library stand-in: one statement file in the gateway's statement answer. */
public class StatementDetail {
    private String uploadFileName;

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }
}
