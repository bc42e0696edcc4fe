/*
 * When subscribed, writes the key under the given service through the custom-service DAO on the
 * subscribing thread, then completes; a DAO exception skips onComplete.
 */
package app.cloud.session;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class RemoveCredentialAction implements CompletableOnSubscribe {
    public final CloudRepository repository;
    public final String service;
    public final String key;

    public RemoveCredentialAction(CloudRepository repository, String service, String key) {
        this.repository = repository;
        this.service = service;
        this.key = key;
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        this.repository.database.customServiceDao().put(this.service, this.key);
        emitter.onComplete();
    }
}
