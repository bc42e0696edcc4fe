package validation;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions.ServiceJSONParseFailedException;

import org.json.JSONException;

/**
 * A service document that does not parse fails as ServiceJSONParseFailedException; other errors
 * pass on unchanged.
 */
public final class Validator implements Function<Throwable, SingleSource<Object>> {
    @Override
    public SingleSource<Object> apply(Throwable error) {
        if (error instanceof JSONException) {
            return Single.error(new ServiceJSONParseFailedException((JSONException) error));
        }
        return Single.error(error);
    }
}
