package org.calnolin.cloudlibrary.storage;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A private cloud service the user added: its unique id, the URL typed in and the name given.
 */
@Entity(tableName = "CustomServiceModel")
public final class CustomServiceModel {
    @PrimaryKey
    @ColumnInfo(name = "unique_id")
    @NonNull
    public String uniqueId = "";

    @ColumnInfo(name = "service_url")
    @NonNull
    public String serviceUrl = "";

    @ColumnInfo(name = "service_name")
    @NonNull
    public String serviceName = "";
}
