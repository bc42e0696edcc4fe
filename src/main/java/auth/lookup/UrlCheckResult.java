package auth.lookup;

/**
 * A stored service found for a new sign-in: its name and the URL of its service document.
 */
public final class UrlCheckResult {
    public final String serviceName;
    public final String serviceId;

    public UrlCheckResult(String serviceName, String serviceId) {
        this.serviceName = serviceName;
        this.serviceId = serviceId;
    }
}
