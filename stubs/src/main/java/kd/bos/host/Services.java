package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Host stand-in: the services of other applications reached by name (cloud, app, service). The
 * service is the class kd.bos.host.service.&lt;app&gt;.&lt;service&gt; in stubs/; its public method of
 * that name and argument count is called on a new instance.
 */
public final class Services {
    private Services() {
    }

    public static Object invoke(String cloud, String app, String service, String method, Object... args) {
        String className = "kd.bos.host.service." + app + "." + service;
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
}
