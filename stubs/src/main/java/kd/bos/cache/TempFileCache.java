package kd.bos.cache;

import java.io.InputStream;

import kd.bos.host.Files;

/** Host platform stand-in: temporary files in the host's file folder under tempfile/. */
public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return Files.put("tempfile/" + System.nanoTime() + "/" + name, in);
    }

    public InputStream getInputStream(String url) {
        return Files.get(url);
    }
}
