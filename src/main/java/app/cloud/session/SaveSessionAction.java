package app.cloud.session;

import dao.CustomServiceDao;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import records.SessionInfo;

/**
 * The Completable path deletes the entries for accountKey, and the Maybe path reads the session
 * for it.
 */
public final class SaveSessionAction implements MaybeOnSubscribe, CompletableOnSubscribe {
    public final CloudRepository repository;
    public final String accountKey;

    public SaveSessionAction(CloudRepository repository, String accountKey) {
        this.repository = repository;
        this.accountKey = accountKey;
    }

    @Override
    public void subscribe(CompletableEmitter emitter) {
        CustomServiceDao customServiceDao = repository.database.customServiceDao();
        // Removes the session entry, then the token rows for the same key; an exception in either
        // skips onComplete.
        customServiceDao.remove(accountKey);
        repository.database.accessTokenDao().delete(accountKey);
        emitter.onComplete();
    }

    @Override
    public void subscribe(MaybeEmitter emitter) {
        // Completes empty when no session is stored for the key.
        SessionInfo sessionInfo = repository.database.customServiceDao().find(accountKey);
        if (sessionInfo == null) {
            emitter.onComplete();
        } else {
            emitter.onSuccess(sessionInfo);
        }
    }
}
