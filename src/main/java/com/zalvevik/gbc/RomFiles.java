package com.zalvevik.gbc;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Game and boot ROM files picked by the user: their name and size, and their data. */
public final class RomFiles {
	private RomFiles() {
	}

	public static final class RomSource {
		public final Uri uri;
		/** The file's display name, e.g. "tetris.gb". */
		public final String name;
		/** In bytes; -1 when the provider does not tell. */
		public final long size;

		RomSource(Uri uri, String name, long size) {
			this.uri = uri;
			this.name = name;
			this.size = size;
		}
	}

	/** Looks the file up; one that no longer exists gives FileNotFoundException. */
	public static RomSource describe(ContentResolver resolver, Uri uri) throws IOException {
		// A file: URI has no provider to ask, so name and size come from the file itself.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			if (!file.isFile()) {
				throw new FileNotFoundException(uri.toString());
			}
			return new RomSource(uri, file.getName(), file.length());
		}
		String[] columns = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
			// No cursor or no row means the provider no longer knows the document.
			if ((cursor == null) || !cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			// The provider may leave the name empty. The last path segment stands in for it.
			String name = cursor.isNull(0) ? uri.getLastPathSegment() : cursor.getString(0);
			return new RomSource(uri, name, cursor.isNull(1) ? -1 : cursor.getLong(1));
		}
	}

	public static InputStream open(ContentResolver resolver, RomSource source) throws IOException {
		return resolver.openInputStream(source.uri);
	}

	/** Opens a file that must be exactly size bytes long, such as a boot ROM. */
	public static InputStream openSized(ContentResolver resolver, RomSource source, int size)
			throws IOException {
		// An unknown size (-1) is not checked here, so the length is only known once the data is
		// read.
		if ((source.size >= 0) && (source.size != size)) {
			throw new IOException(source.name + " has " + source.size + " bytes, not " + size);
		}
		return open(resolver, source);
	}
}
