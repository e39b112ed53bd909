// Stand-in for the platform layer: calls a service of another product, here its small working replacement in
// kd.swc.<app>.mservice, the class named as the service without its leading "I".
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.sit.sitcs.mservice.IndividualTaxCalService;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        String className = "kd.swc." + appId + ".mservice." + serviceName.substring(1);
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
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName, e);
        }
    }

    /** A service of the tax products; the tax calculation service (sitcs) has its replacement in kd.sit.sitcs.mservice. */
    @SuppressWarnings("unchecked")
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        if ("sitcs".equals(appId) && "IndividualTaxCalService".equals(serviceName) && "updateSrcDataStatus".equals(methodName)) {
            return new IndividualTaxCalService().updateSrcDataStatus((Map<String, Object>) args[0]);
        }
        throw new UnsupportedOperationException("no service " + appId + "." + serviceName + "." + methodName);
    }
}
