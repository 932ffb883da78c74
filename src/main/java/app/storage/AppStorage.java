package app.storage;

import android.app.Application;

import java.io.File;

/**
 * The application: makes the app's data folder known before any activity is constructed.
 * Layout profiles and key profiles live in the data folder, save files in its "saves" folder.
 */
public class AppStorage extends Application {
	private static File dataDirectory;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity is created. The static getters throw NullPointerException if
		// they are called earlier.
		dataDirectory = getFilesDir();
	}

	public static File getDataDirectory() {
		dataDirectory.mkdirs();
		return dataDirectory;
	}

	/** Battery saves, state slots and their .png previews. */
	public static File getSaveDirectory() {
		// Built on getDataDirectory, so both folders are created on demand.
		File saves = new File(getDataDirectory(), "saves");
		saves.mkdirs();
		return saves;
	}
}
