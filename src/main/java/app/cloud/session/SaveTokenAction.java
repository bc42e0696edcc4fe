package app.cloud.session;

import auth.discovery.ProviderSession;
import completable.EmittingCompletable;
import reactive.CompletableOnSubscribe;
import records.SessionInfo;

public final class SaveTokenAction implements CompletableOnSubscribe {
    public final CloudRepository repository;
    public final ProviderSession accountFactory;
    public final String accountName;

    public SaveTokenAction(CloudRepository repository, ProviderSession accountFactory, String accountName) {
        this.repository = repository;
        this.accountFactory = accountFactory;
        this.accountName = accountName;
    }

    @Override
    public final void subscribe(EmittingCompletable.Emitter emitter) {
        // The session is keyed by the service key, the same key TokenCallback uses when saving
        // tokens, and stores the provider's redirectUri and the account name.
        SessionInfo sessionInfo = new SessionInfo(this.accountFactory.getServiceKey(), this.accountFactory.helper.serviceInfo.redirectUri, this.accountName);
        this.repository.database.customServiceDao().saveSession(sessionInfo);
        emitter.onComplete();
    }
}
