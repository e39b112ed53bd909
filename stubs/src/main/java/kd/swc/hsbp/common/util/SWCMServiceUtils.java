// Stand-in for the platform layer: calls a service of another product; each one's working replacement is the
// class kd.bos.host.mservice.<app>.<service>, whose method of that name is run.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        try {
            Class<?> type = Class.forName("kd.bos.host.mservice." + appId + "." + serviceName);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no service method " + appId + "." + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + appId + "." + serviceName, e);
        }
    }
}
