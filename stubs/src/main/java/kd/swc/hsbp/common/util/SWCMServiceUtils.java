// Stand-in for the platform layer: calls a service of another product, here its small working replacement in
// kd.swc.<app>.mservice (kd.sit.<app>.mservice for the tax products), the class named as the service without its
// leading "I".
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return invokeSWCService(appId, serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invokeSWCService(appId, serviceName, methodName, params);
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] params) {
        return invoke("kd.swc." + appId + ".mservice." + serviceName.substring(1), methodName, params);
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] params) {
        String name = serviceName.startsWith("I") && serviceName.length() > 1 && Character.isUpperCase(serviceName.charAt(1))
            ? serviceName.substring(1) : serviceName;
        return invoke("kd.sit." + appId + ".mservice." + name, methodName, params);
    }

    private static Object invoke(String className, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> service = Class.forName(className);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + className, e);
        }
    }
}
