package com.zalvevik.gbc.db;

import P.p_2;
import P.q_2;

import android.content.Context;

import dao.RomListDao;
import dao.RomPatchDao;

public abstract class RomDatabase extends q_2 {
	private static volatile RomDatabase instance;

	/**
	 * Application context keeps this process-wide singleton from holding an Activity; the second
	 * null check stops two threads building two databases.
	 */
	public static RomDatabase getInstance(Context context) {
		if (instance == null) {
			synchronized (RomDatabase.class) {
				if (instance == null) {
					instance = p_2.a(
						context.getApplicationContext(),
						RomDatabase.class, "rom_database"
					).a();
				}
			}
		}

		return instance;
	}

	public abstract RomListDao romListDao();

	public abstract RomPatchDao romPatchDao();
}
