// Stand-in for the host platform: the address the client reaches the host at.
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    /**
     * This stub always gives a fixed address; the platform gives the configured one of the
     * deployment.
     */
    public static String getDomainContextUrl() {
        return "http://localhost/ierp";
    }
}
