/*
 * Saves one account entry: on subscription it builds an AccountRecord from the id, name and value,
 * inserts it through the access-token DAO on the subscribing thread, then completes. AccountLookup
 * reads these rows back by account id.
 */
package app.cloud.session;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import org.calnolin.cloudlibrary.storage.AppDatabase;
import records.AccountRecord;

public final class StoreAccountAction implements CompletableOnSubscribe {
    public final CloudRepository repository;
    public final String accountId;
    public final String name;
    public final String value;

    public StoreAccountAction(CloudRepository repository, String accountId, String name, String value) {
        this.repository = repository;
        this.accountId = accountId;
        this.name = name;
        this.value = value;
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        // The database is fetched by context here rather than taken from repository.database.
        AppDatabase database = AppDatabase.getInstance(this.repository.context);
        AccountRecord record = new AccountRecord(accountId, name, value);
        database.accessTokenDao().insert(record);
        emitter.onComplete();
    }
}
