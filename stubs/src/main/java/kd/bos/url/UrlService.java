package kd.bos.url;

/** Host platform stand-in: the host's address (system property host.url). */
public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("host.url", "http://127.0.0.1:8080/host");
    }
}
