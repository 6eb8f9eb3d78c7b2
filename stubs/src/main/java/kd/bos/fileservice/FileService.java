package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.host.Files;

/** Host platform stand-in: the file service over the host's file folder. */
public class FileService {
    public String upload(String path, InputStream in) {
        return Files.put(path, in);
    }

    public InputStream getInputStream(String path) {
        return Files.get(path);
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }

    /** The real path on disk of a stored file. */
    public static class FileServiceExt {
        public String getRealPath(String path) {
            return Files.path(path).toString();
        }
    }
}
