/*
 * Room DAO over the AccessToken table, keyed by uniqueID. Room generates the implementation. It
 * finds, inserts, updates the token pair of, and deletes one account's row.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Single;

import org.calnolin.cloudlibrary.storage.AccessToken;

import records.AccountRecord;

@Dao
public abstract class AccessTokenDao {

    @Query("SELECT * FROM AccessToken WHERE uniqueID = :accountId")
    public abstract AccountRecord find(String accountId);

    /**
     * Runs the lookup when subscribed; a service without tokens fails the Single.
     */
    public Single<AccountRecord> findByAccountId(String accountId) {
        // find runs only on subscription, on whatever scheduler the subscriber picks, not when
        // this method is called.
        return Single.fromCallable(() -> find(accountId));
    }

    /**
     * UPDATE only changes an existing row. When no row has this uniqueID, nothing is stored.
     */
    @Query("UPDATE AccessToken SET access_token = :accessToken, refresh_token = :refreshToken WHERE uniqueID = :accountId")
    public abstract void saveTokens(String accountId, String accessToken, String refreshToken);

    /**
     * REPLACE: a record whose key is already stored replaces that row instead of failing.
     */
    @Insert(entity = AccessToken.class, onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(AccountRecord record);

    @Query("DELETE FROM AccessToken WHERE uniqueID = :accountId")
    public abstract void delete(String accountId);
}
