package records;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;

/**
 * One stored service as the cloud code reads it: token holds the service URL.
 */
public final class SessionInfo {
    @ColumnInfo(name = "unique_id")
    @NonNull
    public final String accountId;

    @ColumnInfo(name = "service_url")
    @NonNull
    public final String token;

    @ColumnInfo(name = "service_name")
    @NonNull
    public final String accountName;

    public SessionInfo(@NonNull String accountId, @NonNull String token, @NonNull String accountName) {
        this.accountId = accountId;
        this.token = token;
        this.accountName = accountName;
    }
}
