package kd.tmc.fbp.common.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import kd.bos.fileservice.FileServiceFactory;

/** Treasury base library stand-in: fetches attachment files to local paths. */
public class TmcAttachmentHelper {

    /**
     * Copies the file at the url (an http(s) URL, a local path, or a path of the host's
     * attachment file service) to the local path; returns the written, closed stream.
     */
    public static OutputStream downloadFile(String localPath, String url) throws IOException {
        OutputStream out = new FileOutputStream(localPath);
        try (InputStream in = open(url)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
        return out;
    }

    /** The local file downloadFile wrote; null when it is missing or empty. */
    public static File getFile(OutputStream out, String url, String localPath) {
        File file = new File(localPath);
        return file.isFile() && file.length() > 0 ? file : null;
    }

    private static InputStream open(String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new URL(url).openStream();
        }
        if (new File(url).isFile()) {
            return new FileInputStream(url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
