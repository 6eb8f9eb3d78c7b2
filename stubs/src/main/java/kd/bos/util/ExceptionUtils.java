package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Host platform stand-in: exception text helpers. */
public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
