// Stand-in for the platform layer: calls a service of another product. Each service has a small working
// replacement on the store, the class kd.swc.hsbp.mservice.<app>.<service without its leading I>.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        String className = "kd.swc.hsbp.mservice." + appId + "." + serviceName.substring(1);
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(null, params);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException("no service " + appId + "." + serviceName, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
        throw new IllegalStateException("no service method " + appId + "." + serviceName + "." + methodName);
    }
}
