package records;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;

/**
 * The token row of one service: name holds the access token and value the refresh token.
 */
public final class AccountRecord {
    @ColumnInfo(name = "uniqueID")
    @NonNull
    public final String accountId;

    @ColumnInfo(name = "access_token")
    @NonNull
    public final String name;

    @ColumnInfo(name = "refresh_token")
    public final String value;

    public AccountRecord(@NonNull String accountId, @NonNull String name, String value) {
        this.accountId = accountId;
        this.name = name;
        this.value = value;
    }
}
