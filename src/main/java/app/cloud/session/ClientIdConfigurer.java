/*
 * Wraps each DeviceSearchHelper in a new ProviderSession and writes the client id from the app's
 * string resources into that session's ProviderConfig before returning the session.
 */
package app.cloud.session;

import auth.discovery.DeviceSearchHelper;
import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;
import io.reactivex.functions.Function;

import org.calnolin.printplugin.R;

public final class ClientIdConfigurer implements Function {
    public final CloudRepository repository;

    public ClientIdConfigurer(CloudRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Object apply(Object obj) {
        DeviceSearchHelper helper = (DeviceSearchHelper) obj;
        ProviderSession session = new ProviderSession(helper);
        ProviderConfig config = (ProviderConfig) session.getConfig();
        // The config is changed in place, so the session returned below already carries this
        // client id.
        config.clientId = repository.context.getResources().getString(R.string.client_id_printeron_custom_service);
        return session;
    }
}
