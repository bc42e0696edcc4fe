package app.cloud.session;

import completable.EmittingCompletable;
import reactive.CompletableOnSubscribe;
import reactive.SingleOnSubscribe;
import records.CustomServiceDao;
import records.SessionInfo;
import single.EmittingSingle;

/**
 * The Completable path deletes the entries for accountKey, and the Single path reads the session
 * for it.
 */
public final class SaveSessionAction implements SingleOnSubscribe, CompletableOnSubscribe {
    public final CloudRepository repository;
    public final String accountKey;

    public SaveSessionAction(CloudRepository repository, String accountKey) {
        this.repository = repository;
        this.accountKey = accountKey;
    }

    @Override
    public void subscribe(EmittingCompletable.Emitter emitter) {
        CustomServiceDao customServiceDao = repository.database.customServiceDao();
        // Removes the session entry, then the token rows for the same key; an exception in either
        // skips onComplete.
        customServiceDao.remove(accountKey);
        repository.database.accessTokenDao().delete(accountKey);
        emitter.onComplete();
    }

    @Override
    public void subscribe(EmittingSingle.Emitter emitter) {
        // Whatever find returns is emitted; nothing here checks it for null.
        SessionInfo sessionInfo = repository.database.customServiceDao().find(accountKey);
        emitter.onSuccess(sessionInfo);
    }
}
