package config;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Xml;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.util.IOUtils;
import com.zalvevik.gbc.R;

import app.storage.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Imports the configuration that an earlier installation exported to a folder. The folder mirrors
 * the app's own storage: "shared_prefs" holds its preference files in the XML form Android keeps
 * them in (the settings in "<package>_preferences.xml", the key mappings of each key profile
 * beside it), and everything else (layouts.xml, keyprofiles.xml, layout files, the "saves" folder)
 * is copied into the data directory.
 */
public class ConfigImportTask implements Runnable {
    private static final String PREFS_FOLDER = "shared_prefs";

    private final Context context;
    private final DocumentFile root;
    private MutableLiveData<CharSequence> messageData;
    private MutableLiveData<Integer> progressData;
    private volatile boolean cancelled;
    private int total;
    private int done;

    /** The uri is the folder picked with ACTION_OPEN_DOCUMENT_TREE, or a file: uri. */
    public ConfigImportTask(Context context, Uri uri) {
        // The application context, so the running task holds no activity.
        this.context = context.getApplicationContext();
        // A file: uri is opened as a plain folder; any other uri is read as a document tree.
        root = ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                ? DocumentFile.fromFile(new File(uri.getPath()))
                : DocumentFile.fromTreeUri(context, uri);
    }

    /** Whether the folder holds exported settings. */
    public boolean isValid() {
        DocumentFile prefs = root.findFile(PREFS_FOLDER);
        // The presence of the main settings file is what marks an export. Nothing else in the
        // folder is checked.
        return (prefs != null) && (prefs.findFile(context.getPackageName() + "_preferences.xml") != null);
    }

    public void setMessageData(MutableLiveData<CharSequence> messageData) {
        this.messageData = messageData;
    }

    public void setProgressData(MutableLiveData<Integer> progressData) {
        this.progressData = progressData;
    }

    /** Stops before the next file; the files imported so far stay. */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        CharSequence message;
        try {
            // Files are counted up front to get the progress percentage, including those in the
            // prefs folder.
            total = countFiles(root);
            for (DocumentFile file : root.listFiles()) {
                // Preference files are read value by value into SharedPreferences rather than
                // copied over the files Android keeps.
                if (PREFS_FOLDER.equals(file.getName())) {
                    for (DocumentFile prefs : file.listFiles()) {
                        importPreferences(prefs);
                    }
                } else {
                    importFile(file, AppStorage.getDataDirectory());
                }
            }
            message = context.getText(cancelled ? R.string.import_config_cancelled : R.string.import_config_done);
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            e.printStackTrace();
            message = context.getString(R.string.import_config_failed, e.toString());
        }
        // The last progress also gives the dialog its OK button; the message follows it.
        progressData.postValue(total == 0 ? 100 : done * 100 / total);
        messageData.postValue(message);
    }

    private static int countFiles(DocumentFile folder) {
        int count = 0;
        for (DocumentFile file : folder.listFiles()) {
            count += file.isDirectory() ? countFiles(file) : 1;
        }
        return count;
    }

    private void fileDone() {
        // Integer division, so for example the 3rd of 8 files posts 37.
        progressData.postValue(++done * 100 / total);
    }

    private void importFile(DocumentFile file, File target) throws IOException {
        // Checked per file and per folder, so a cancel stops before the next one.
        if (cancelled) {
            return;
        }
        // Same name in the target. FileOutputStream replaces an existing file's content.
        File copy = new File(target, file.getName());
        if (file.isDirectory()) {
            copy.mkdirs();
            for (DocumentFile child : file.listFiles()) {
                importFile(child, copy);
            }
            return;
        }
        try (InputStream in = context.getContentResolver().openInputStream(file.getUri());
             OutputStream out = new FileOutputStream(copy)) {
            IOUtils.copyStream(in, out);
        }
        fileDone();
    }

    /** Puts each value of an exported preference file into the preference file of that name. */
    private void importPreferences(DocumentFile file) throws IOException, XmlPullParserException {
        String name = file.getName();
        // Files not ending in .xml are skipped and do not advance the progress.
        if (cancelled || !name.endsWith(".xml")) {
            return;
        }
        // The name without ".xml" names the preference file, so "keymap_Default.xml" goes into
        // "keymap_Default".
        SharedPreferences.Editor editor = context.getSharedPreferences(
                name.substring(0, name.length() - 4), Context.MODE_PRIVATE).edit();
        try (InputStream in = context.getContentResolver().openInputStream(file.getUri())) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags with a name attribute hold values; the root map tag has none and
                // is passed over.
                String key = (event == XmlPullParser.START_TAG) ? parser.getAttributeValue(null, "name") : null;
                if (key == null) {
                    continue;
                }
                String value = parser.getAttributeValue(null, "value");
                // Tags not listed here, such as a string set, are passed over.
                switch (parser.getName()) {
                    case "boolean":
                        editor.putBoolean(key, Boolean.parseBoolean(value));
                        break;
                    case "int":
                        editor.putInt(key, Integer.parseInt(value));
                        break;
                    case "long":
                        editor.putLong(key, Long.parseLong(value));
                        break;
                    case "float":
                        editor.putFloat(key, Float.parseFloat(value));
                        break;
                    case "string":
                        // A string is the element's text, not a value attribute; nextText reads it
                        // and moves to the end tag.
                        editor.putString(key, parser.nextText());
                        break;
                }
            }
        }
        // commit, not apply, so the values are written before the next file and before the final
        // message.
        editor.commit();
        fileDone();
    }
}
