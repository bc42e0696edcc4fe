/*
 * Room DAO over the CustomServiceModel table, keyed by unique_id. It checks for clashes, renames,
 * removes and saves services, and reads all of them, either directly or as a deferred Maybe.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Maybe;

import java.util.List;

import org.calnolin.cloudlibrary.storage.CustomServiceModel;

import records.SessionInfo;

@Dao
public abstract class CustomServiceDao {

    /**
     * True when a stored service has this name or this URL.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM CustomServiceModel WHERE service_name = :key OR service_url = :key)")
    public abstract boolean contains(String key);

    /**
     * Renames by unique_id only. A missing id changes nothing, and the new name is not checked
     * with contains here.
     */
    @Query("UPDATE CustomServiceModel SET service_name = :newName WHERE unique_id = :id")
    public abstract void put(String id, String newName);

    @Query("DELETE FROM CustomServiceModel WHERE unique_id = :id")
    public abstract void remove(String id);

    @Query("SELECT * FROM CustomServiceModel WHERE unique_id = :id")
    public abstract SessionInfo find(String id);

    /**
     * REPLACE: saving a session whose unique_id already exists overwrites the stored row.
     */
    @Insert(entity = CustomServiceModel.class, onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveSession(SessionInfo session);

    @Query("SELECT * FROM CustomServiceModel")
    public abstract List<SessionInfo> findAll();

    /**
     * Reads the stored services when subscribed.
     */
    public Maybe<List<SessionInfo>> getAll() {
        // Room returns an empty list rather than null when there are no rows, so the Maybe emits
        // that list instead of completing empty.
        return Maybe.fromCallable(this::findAll);
    }
}
