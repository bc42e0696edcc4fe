package app.network;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public final class RequestConfig {
    public final Context context;
    public final int method;
    public final String url;
    public Map<String, String> params = Collections.emptyMap();
    /**
     * Sent as the request's headers.
     */
    public Map<String, String> headers = Collections.emptyMap();
    public final Map<String, String> fixedParams = Collections.emptyMap();
    /**
     * Every config uses method 0 and this fixed timeout; only params and headers may be reassigned.
     */
    public final int timeoutMs = 2500;

    public RequestConfig(Context context, String url) {
        this.context = context;
        this.method = 0;
        this.url = url;
    }
}
