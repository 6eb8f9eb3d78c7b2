package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Host stand-in: the services of other applications reached by name (cloud, app, service). The
 * service is the class kd.bos.host.service.&lt;app&gt;.&lt;service&gt; in stubs/; its public method of
 * that name and argument count is called on a new instance. A service of the project itself is
 * registered in classpath services.txt (lines: app service class).
 */
public final class Services {
    private Services() {
    }

    public static Object invoke(String cloud, String app, String service, String method, Object... args) {
        String className = registered(app, service);
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Service " + cloud + "/" + app + "/" + service + " is not available on this host");
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("Service " + className + " has no method " + method);
    }

    private static String registered(String app, String service) {
        try (InputStream in = Services.class.getClassLoader().getResourceAsStream("services.txt")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] words = line.trim().split("\\s+");
                    if (words.length == 3 && words[0].equals(app) && words[1].equals(service)) {
                        return words[2];
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "kd.bos.host.service." + app + "." + service;
    }
}
