package app.network;

import a2.j_2;
import a2.k_2;

import java.util.Map;

public final class BodyRequest extends k_2 {
    public final RequestConfig config;

    public BodyRequest(RequestConfig config, String url, j_2 listener, j_2 error) {
        // Method code 1; StringFetcher picks this class for any method other than 0.
        super(1, url, listener, error);
        this.config = config;
    }

    @Override
    public final Map<String, String> j() {
        return this.config.params;
    }

    @Override
    public final Map<String, String> k() {
        return this.config.fixedParams;
    }
}
