package app.network;

import a2.j_2;
import a2.k_2;

import java.util.Map;

public final class HeaderRequest extends k_2 {
    public final RequestConfig config;

    public HeaderRequest(RequestConfig config, String url, j_2 listener, j_2 error) {
        super(0, url, listener, error);
        this.config = config;
    }

    /**
     * Reads config.params on each call, so a later reassignment of that field is seen.
     */
    @Override
    public final Map<String, String> j() {
        return this.config.params;
    }
}
