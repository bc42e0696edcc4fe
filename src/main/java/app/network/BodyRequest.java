/*
 * Volley string request with method code 1 (POST) that reads its headers and form parameters from
 * a shared RequestConfig on each call.
 */
package app.network;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public final class BodyRequest extends StringRequest {
    public final RequestConfig config;

    public BodyRequest(RequestConfig config, String url, RequestFuture<String> listener, RequestFuture<String> error) {
        super(1, url, listener, error);
        this.config = config;
    }

    @Override
    public final Map<String, String> getHeaders() {
        // The header map is config.params, so a later reassignment of params changes what is sent.
        return this.config.params;
    }

    @Override
    public final Map<String, String> getParams() {
        // This always yields an empty map, since fixedParams is final and set empty.
        return this.config.fixedParams;
    }
}
