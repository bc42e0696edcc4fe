package parsing;

import auth.discovery.ServicesConfig;

import io.reactivex.functions.Function;

import org.json.JSONException;

/**
 * Parses a service document; each service keeps the URL it was fetched from.
 */
public final class ResponseParser implements Function<String, ServicesConfig> {
    public final String url;

    public ResponseParser(String url) {
        this.url = url;
    }

    @Override
    public ServicesConfig apply(String json) throws JSONException {
        return new ServicesConfig(json, url);
    }
}
