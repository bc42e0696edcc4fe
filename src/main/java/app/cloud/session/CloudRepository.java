package app.cloud.session;

import android.content.Context;

import app.network.RequestConfig;
import app.network.StringFetcher;
import chaining.ChainedSingle;
import conversion.Converter;
import mapping.MappedSingle;
import org.calnolin.cloudlibrary.storage.AppDatabase;
import parsing.ResponseParser;
import results.ResultMapper;
import single.EmittingSingle;
import single.SingleErrorMapper;
import single.TransformedSingle;
import validation.Validator;

public final class CloudRepository {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static CloudRepository instance;
    public final Context context;
    public final AppDatabase database;

    public CloudRepository(Context context) {
        this.context = context;
        this.database = AppDatabase.getInstance(context);
    }

    public static CloudRepository getInstance(Context context) {
        if (CloudRepository.instance == null) {
            // Holds the application context so the shared instance does not keep an Activity
            // alive.
            CloudRepository.instance = new CloudRepository(context.getApplicationContext());
        }
        return CloudRepository.instance;
    }

    /**
     * Builds a lazy chain in which nothing runs until subscription. Each stage wraps the one
     * before it, ending with ClientIdConfigurer. The stage before ClientIdConfigurer must emit a
     * DeviceSearchHelper, or its cast throws. The result is a ProviderSession whose config has its
     * clientId set.
     */
    public final MappedSingle createSessionClient(String userId) {
        RequestConfig requestConfig = new RequestConfig(this.context, userId);
        StringFetcher basicAuthClient = new StringFetcher(requestConfig);
        EmittingSingle authSingle = new EmittingSingle<>(basicAuthClient);
        ResponseParser responseParser = new ResponseParser(userId);
        TransformedSingle deviceRegistrationSingle = new TransformedSingle<>(authSingle, responseParser);
        Validator deviceAssociationStep = new Validator();
        SingleErrorMapper sessionInitializer = new SingleErrorMapper<>(deviceRegistrationSingle, deviceAssociationStep);
        ResultMapper clientIdPatcher = new ResultMapper();
        ChainedSingle clientIdPatcher2 = new ChainedSingle<>(sessionInitializer, clientIdPatcher);
        Converter mappedClientIdSingle = new Converter();
        MappedSingle sessionReader = new MappedSingle<>(clientIdPatcher2, mappedClientIdSingle);
        ClientIdConfigurer fxSessionRepository = new ClientIdConfigurer(this);
        return new MappedSingle<>(sessionReader, fxSessionRepository);
    }
}
