/*
 * General helpers: an emptiness test over common container types, and readers that load a whole
 * file into a byte array. The source can be an http(s) URL, a local absolute path, the attachment
 * file service or the temp file cache. A failed read is logged and turned into an empty array
 * instead of being thrown. readAll is shared with ReceiptPrintHelper.
 */
package kd.tmc.bei.common.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 银企互联通用工具
 */
public class BeiHelper {

    private static final Log logger = LogFactory.getLog(BeiHelper.class);

    /**
     * null、空文本、空集合、空Map、空数组为空
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // Only the length is checked, so a string of spaces is not empty.
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Reached only for types not handled above. An array is empty only at length zero, and
        // anything else, such as the number 0, is non-empty.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * 读取文件内容：http(s)地址、本机文件路径或文件服务中的路径；读取失败时为空数组
     */
    public static byte[] getPdfPutStream(String url) {
        // The stream from open is closed here. An empty file and a failed read both return a
        // zero-length array, so callers cannot tell them apart by the result.
        try (InputStream in = open(url)) {
            return readAll(in);
        } catch (Exception e) {
            logger.error("读取文件失败：" + url, e);
            return new byte[0];
        }
    }

    /**
     * 读取文件内容
     *
     * @param type new：刚打印生成的临时文件；其它：已保存的文件
     */
    public static byte[] getPdfPutStream(String url, String type) {
        // Any type other than exactly new, including null, reads a saved file through open.
        if (!"new".equals(type)) {
            return getPdfPutStream(url);
        }
        // For new, the url is a key in the temp file cache rather than a path.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return readAll(in);
        } catch (Exception e) {
            logger.error("读取临时文件失败：" + url, e);
            return new byte[0];
        }
    }

    /**
     * 读取文件内容并加入列表
     */
    public static void getPdfPutStream(String url, List<byte[]> resList) {
        // A failed read still adds an element, an empty array, so the list gains exactly one entry
        // per call.
        resList.add(getPdfPutStream(url));
    }

    private static InputStream open(String url) throws IOException {
        // Order matters: a URL scheme is checked first, then a local absolute path that exists as
        // a regular file. Everything else, including a relative path, is treated as a file service
        // path.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new URL(url).openStream();
        }
        File file = new File(url);
        if (file.isAbsolute() && file.isFile()) {
            return Files.newInputStream(file.toPath());
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /**
     * Copies in 8192-byte chunks until end of stream and leaves the stream open for the caller to
     * close.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        int len;
        while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
        return out.toByteArray();
    }
}
