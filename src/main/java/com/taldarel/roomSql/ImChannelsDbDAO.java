/*
 * Declares the channel-table operations that Room implements in ImChannelsDbDAO_Impl: a replacing
 * insert, an update matched on id, and list-returning reads.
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
public interface ImChannelsDbDAO {

    @Insert(onConflict = REPLACE)
    void addImChannel(ImChannelsDb imChannels);

    @Update(onConflict = REPLACE)
    void updateImChannels(ImChannelsDb imChannels);

    @Query("delete from ImMediaUrls")
    void removeAllTasks();

    @Query("select * from ImChannelsDb")
    List<ImChannelsDb> getAllChannels();

    /**
     * Returns a list, but it holds at most one entry because id is the primary key. It is empty
     * when no row matches or when id is null.
     */
    @Query("select * from ImChannelsDb where id = :id")
    List<ImChannelsDb> getChannel(@Nullable String id);
}
