package org.calnolin.cloudlibrary.storage;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The tokens of one signed-in service, keyed by the service's unique id.
 */
@Entity(tableName = "AccessToken")
public final class AccessToken {
    @PrimaryKey
    @NonNull
    public String uniqueID = "";

    @ColumnInfo(name = "access_token")
    @NonNull
    public String accessToken = "";

    @ColumnInfo(name = "refresh_token")
    public String refreshToken;
}
