/*
 * Holds one shared application context and its AppDatabase, and builds the reactive chains the
 * session classes run against them. createSessionClient turns a user id into a stream of
 * configured ProviderSessions, and prepareRelogin reads a stored session back as a UrlCheckResult.
 * Neither does any work until it is subscribed.
 */
package app.cloud.session;

import android.content.Context;

import app.network.RequestConfig;
import app.network.StringFetcher;
import auth.discovery.ProviderSession;
import auth.lookup.UrlCheckResult;
import conversion.Converter;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import org.calnolin.cloudlibrary.storage.AppDatabase;
import parsing.ResponseParser;
import records.SessionInfo;
import results.ResultMapper;
import validation.Validator;

public final class CloudRepository {
    public static CloudRepository instance;
    public final Context context;
    public final AppDatabase database;

    public CloudRepository(Context context) {
        this.context = context;
        this.database = AppDatabase.getInstance(context);
    }

    /**
     * Creates the instance once from the application context, so a passed Activity is never the
     * one kept; later calls ignore their argument and return the first instance.
     */
    public static CloudRepository getInstance(Context context) {
        if (CloudRepository.instance == null) {
            CloudRepository.instance = new CloudRepository(context.getApplicationContext());
        }
        return CloudRepository.instance;
    }

    public final Observable<ProviderSession> createSessionClient(String userId) {
        RequestConfig requestConfig = new RequestConfig(this.context, userId);
        StringFetcher basicAuthClient = new StringFetcher(requestConfig);
        // The fetch runs only when the chain is subscribed, and its single result is parsed for
        // this user id next.
        Single authSingle = Single.create(basicAuthClient);
        ResponseParser responseParser = new ResponseParser(userId);
        Single deviceRegistrationSingle = authSingle.map(responseParser);
        Validator deviceAssociationStep = new Validator();
        // A failure in fetching or parsing is handed to Validator, which supplies a replacement
        // Single instead of ending the chain with that error.
        Single sessionInitializer = deviceRegistrationSingle.onErrorResumeNext(deviceAssociationStep);
        ResultMapper clientIdPatcher = new ResultMapper();
        // One result becomes a stream: ResultMapper yields an Iterable whose elements are emitted
        // one by one, then converted and given the client id.
        Observable clientIdPatcher2 = sessionInitializer.flattenAsObservable(clientIdPatcher);
        Converter mappedClientIdSingle = new Converter();
        Observable sessionReader = clientIdPatcher2.map(mappedClientIdSingle);
        ClientIdConfigurer fxSessionRepository = new ClientIdConfigurer(this);
        return sessionReader.map(fxSessionRepository);
    }

    /**
     * The stored service with this unique id, for a new sign-in; empty when there is none.
     */
    public final Maybe<UrlCheckResult> prepareRelogin(String id) {
        return Maybe.create(new SaveSessionAction(this, id))
                .map(session -> new UrlCheckResult(((SessionInfo) session).accountName, ((SessionInfo) session).token));
    }
}
