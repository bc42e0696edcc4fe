/*
 * Answers, when subscribed, whether the custom-service table contains the given key, querying the
 * DAO on the subscribing thread and emitting the answer as the Single's only value.
 */
package app.cloud.session;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class LoadFlagAction implements SingleOnSubscribe<Boolean> {
    public final CloudRepository repository;
    public final String key;

    public LoadFlagAction(CloudRepository repository, String key) {
        this.repository = repository;
        this.key = key;
    }

    @Override
    public final void subscribe(SingleEmitter<Boolean> emitter) {
        Boolean exists = this.repository.database.customServiceDao().contains(this.key);
        emitter.onSuccess(exists);
    }
}
