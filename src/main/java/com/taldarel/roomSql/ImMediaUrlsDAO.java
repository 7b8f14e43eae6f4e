/*
 * Declares the media-URL table operations implemented by ImMediaUrlsDAO_Impl: a replacing insert,
 * an update matched on firebaseURL, deletion of every row, and list reads for all rows or one key.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;
import android.support.annotation.Nullable;

import java.util.List;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

@Dao
public interface ImMediaUrlsDAO {

    @Insert(onConflict = REPLACE)
    void addImMediaUrls(ImMediaUrls imMediaUrls);

    @Update(onConflict = REPLACE)
    void updateImMediaUrls(ImMediaUrls imMediaUrls);

    @Query("delete from ImMediaUrls")
    void removeAllTasks();

    @Query("select * from ImMediaUrls")
    List<ImMediaUrls> getAllImMediaUrls();

    /**
     * Yields at most one element because firebaseURL is the primary key. It is empty when nothing
     * matches or when the argument is null.
     */
    @Query("select * from ImMediaUrls where firebaseURL = :firebaseURL")
    List<ImMediaUrls> getImMediaUrls(@Nullable String firebaseURL);

}
