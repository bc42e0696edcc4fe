package app.network;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public final class HeaderRequest extends StringRequest {
    public final RequestConfig config;

    public HeaderRequest(RequestConfig config, String url, RequestFuture<String> listener, RequestFuture<String> error) {
        super(0, url, listener, error);
        this.config = config;
    }

    /**
     * Reads config.headers on each call, so a later reassignment of that field is seen.
     */
    @Override
    public final Map<String, String> getHeaders() {
        return this.config.headers;
    }
}
