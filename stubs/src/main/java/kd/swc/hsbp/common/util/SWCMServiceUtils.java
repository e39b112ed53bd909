// Stand-in for the platform layer: calls to the services of other products; each is answered by its working
// replacement in stubs/, the class named by the product and service.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    /** A service of the tax products: class kd.sit.&lt;appId&gt;.mservice.&lt;serviceName&gt;. */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] params) {
        return invoke("kd.sit." + appId + ".mservice." + serviceName, methodName, params);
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
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + className, e);
        }
    }
}
