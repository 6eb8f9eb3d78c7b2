package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Host stand-in: the file service's folder (system property host.files, default
 * target/hostfiles). Files are kept under their path; a URL of the host is that path.
 */
public final class Files {
    private Files() {
    }

    public static Path root() {
        return Paths.get(System.getProperty("host.files", "target/hostfiles")).toAbsolutePath();
    }

    public static Path path(String url) {
        return root().resolve(url.startsWith("/") ? url.substring(1) : url);
    }

    /** Stores the stream under the path; returns the path, which is the file's URL. */
    public static String put(String url, InputStream in) {
        try {
            Path target = path(url);
            java.nio.file.Files.createDirectories(target.getParent());
            java.nio.file.Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return url;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String put(String url, byte[] bytes) {
        return put(url, new ByteArrayInputStream(bytes));
    }

    public static InputStream get(String url) {
        try {
            return java.nio.file.Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new IllegalStateException("No file " + url, e);
        }
    }
}
