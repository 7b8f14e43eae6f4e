/*
 * Room entity for the ImMediaUrls table, one row per firebaseURL primary key with three more text
 * columns. ImMediaUrlsDAO_Impl binds the four fields in declaration order and rebuilds rows
 * through the four-argument constructor.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@Entity
public class ImMediaUrls {

    @PrimaryKey
    @NonNull
    public @Nullable String firebaseURL = "";
    public @Nullable String contentType = "";
    public @Nullable String deviceURL = "";
    public @Nullable String thumbURL = "";

    public
    ImMediaUrls(@Nullable String firebaseURL,
                @Nullable String contentType,
                @Nullable String deviceURL,
                @Nullable String thumbURL) {
        this.firebaseURL = firebaseURL;
        this.contentType = contentType;
        this.deviceURL = deviceURL;
        this.thumbURL = thumbURL;
    }

    @Ignore
    public ImMediaUrls(@Nullable String firebaseURL,
                       @Nullable String contentType,
                       @Nullable String deviceURL) {
        this(firebaseURL, contentType, deviceURL, "");
    }

}
