package kd.bos.fileservice;

/** Host platform stand-in: hands out the file services. */
public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }

    public static FileService getImageFileService() {
        return new FileService();
    }
}
