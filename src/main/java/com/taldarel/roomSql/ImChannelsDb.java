/*
 * Room entity for the ImChannelsDb table, one row per id primary key. ImChannelsDbDAO_Impl binds
 * the five fields in declaration order and rebuilds each row through the five-argument
 * constructor.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

@Entity(indices = {@Index(value = "id")})
public class ImChannelsDb {

    @PrimaryKey
    @NonNull
    public @Nullable String id = "";
    public @Nullable String name = "";
    // Stored as a nullable integer column through Converters; a null Date is written as SQL NULL.
    public @Nullable Date lastMessageTime;
    public @Nullable String unseenMessageKeysImploded = "";
    // Written as 1, 0 or NULL; any nonzero stored value reads back as true.
    public @Nullable Boolean enabled = true;

    public ImChannelsDb(@Nullable String id,
                        @Nullable String name,
                        @Nullable Date lastMessageTime,
                        @Nullable String unseenMessageKeysImploded,
                        @Nullable Boolean enabled) {
        this.id = id;
        this.name = name;
        this.lastMessageTime = lastMessageTime;
        this.unseenMessageKeysImploded = unseenMessageKeysImploded;
        this.enabled = enabled;
    }

}
