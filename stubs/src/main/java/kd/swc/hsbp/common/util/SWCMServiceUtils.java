// Stand-in for the platform layer: calls the services of other products; each goes to its working replacement.
package kd.swc.hsbp.common.util;

import java.util.Map;

import kd.sit.sitcs.mservice.IndividualTaxCalService;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    @SuppressWarnings("unchecked")
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        if ("sitcs".equals(appId) && "IndividualTaxCalService".equals(serviceName) && "updateSrcDataStatus".equals(methodName)) {
            return new IndividualTaxCalService().updateSrcDataStatus((Map<String, Object>) args[0]);
        }
        throw new UnsupportedOperationException("no service " + appId + "." + serviceName + "." + methodName);
    }
}
