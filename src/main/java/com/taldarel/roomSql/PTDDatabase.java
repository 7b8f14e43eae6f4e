/*
 * Builds and holds one Room database named PTDDatabase at schema version 4, containing both entity
 * tables and using Converters for Date columns. Callers get the two DAOs from the abstract
 * accessors, which Room implements.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

@Database(exportSchema = false, version = 4, entities = {ImMediaUrls.class, ImChannelsDb.class})
@TypeConverters(Converters.class)
public abstract class PTDDatabase extends RoomDatabase {

    private static PTDDatabase INSTANCE;

    public abstract ImMediaUrlsDAO ImMediaUrlsModel();

    public abstract ImChannelsDbDAO ImChannelsDbModel();

    // Builds the database on the first call and returns the same instance after that.
    // allowMainThreadQueries lets DAO calls run on the main thread without Room throwing.
    // fallbackToDestructiveMigration drops and recreates the tables, losing their rows, when no
    // migration path to version 4 exists.
    public static PTDDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            INSTANCE =
                    Room.databaseBuilder(context,
                            PTDDatabase.class, "PTDDatabase")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build();
        }
        return INSTANCE;
    }

    // Clears the held reference, so the next getDatabase call builds a new instance.
    public static void destroyInstance() {
        INSTANCE = null;
    }

}
