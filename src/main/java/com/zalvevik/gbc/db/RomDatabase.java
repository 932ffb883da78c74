/*
 * Declares the app's Room database with its two DAOs and hands out one shared instance, built
 * lazily on first use.
 */
package com.zalvevik.gbc.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.RomListDao;
import dao.RomPatchDao;

public abstract class RomDatabase extends RoomDatabase {
	private static volatile RomDatabase instance;

	public static RomDatabase getInstance(Context context) {
		if (instance == null) {
			synchronized (RomDatabase.class) {
				// The second check under the lock stops two threads from each building a database,
				// and the application context avoids holding an activity.
				if (instance == null) {
					instance = Room.databaseBuilder(
						context.getApplicationContext(),
						RomDatabase.class, "rom_database"
					).build();
				}
			}
		}

		return instance;
	}

	public abstract RomListDao romListDao();

	public abstract RomPatchDao romPatchDao();
}
