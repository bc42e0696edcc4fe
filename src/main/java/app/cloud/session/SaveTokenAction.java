package app.cloud.session;

import auth.discovery.ProviderSession;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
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
    public final void subscribe(CompletableEmitter emitter) {
        // The session is keyed by the service key, the same key TokenCallback uses when saving
        // tokens, and stores the URL the service was fetched from and the account name.
        SessionInfo sessionInfo = new SessionInfo(this.accountFactory.getServiceKey(), this.accountFactory.helper.serviceInfo.locale, this.accountName);
        this.repository.database.customServiceDao().saveSession(sessionInfo);
        emitter.onComplete();
    }
}
