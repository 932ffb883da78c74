/*
 * Reads a saved layout from an XML file named after the provider name, screen size and keyboard
 * state. When the file is missing, unreadable or has no "video" entry, it falls back to the
 * wrapped provider. getDefaultLayout always skips the file. Either way the result maps type names
 * to bounds rectangles.
 */
package app.input.layout;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Xml;

import app.storage.AppStorage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public class CachedLayoutProvider implements LayoutProvider {
    private final LayoutProvider provider;
    private final String name;

    public CachedLayoutProvider(String name, LayoutProvider provider) {
        this.name = name;
        this.provider = provider;
    }

    public CachedLayoutProvider(String name, Context context) {
        this(name, new DefaultLayoutProvider(context));
    }

    // Returns null when the file is missing or can't be parsed
    private static Map<String, Rect> readLayout(File file) {
        try {
            BufferedInputStream stream = null;
            Map<String, Rect> layout;
            try {
                stream = new BufferedInputStream(new FileInputStream(file));
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, "UTF-8");
                layout = new HashMap<>();

                // Each control start tag with a type attribute adds type to bounds, and a later
                // duplicate type overwrites an earlier one. A missing bounds attribute throws, and
                // the outer catch turns that into null.
                for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if(eventType == XmlPullParser.START_TAG && parser.getName().equals("control")) {
                        String type = parser.getAttributeValue(null, "type");
                        if(type != null) {
                            layout.put(type, parseRect(parser.getAttributeValue(null, "bounds")));
                        }
                    }
                }
            } finally {
                // Closing in finally frees the file even when parsing throws; an exception from
                // close is also caught and yields null.
                if(stream != null) {
                    stream.close();
                }
            }

            return layout;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects "left,top,right,bottom" as integers; fewer than four tokens throws
     * NoSuchElementException, and extra tokens are ignored.
     */
    private static Rect parseRect(String value) {
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        return new Rect(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
    }

    @Override
    public Map<String, Rect> getDefaultLayout(int width, int height, boolean keyboardOpen) {
        return this.provider.getDefaultLayout(width, height, keyboardOpen);
    }

    public File layoutFile(int width, int height, boolean keyboardOpen) {
        // For the name "my game" at 800x480 with the keyboard open this gives
        // "my%20game-800x480-kbopen.xml" in the app data directory.
        String baseName = String.format(Locale.US, "%s-%dx%d", Uri.encode(this.name), width, height);
        return new File(AppStorage.getDataDirectory(), baseName + (keyboardOpen ? "-kbopen" : "") + ".xml");
    }

    @Override
    public Map<String, Rect> getLayout(int width, int height, boolean keyboardOpen) {
        File file = this.layoutFile(width, height, keyboardOpen);
        // Without a keyboard-specific file, fall back to the regular one
        if(keyboardOpen && !file.exists()) {
            file = this.layoutFile(width, height, false);
        }

        // A parsed file without a "video" key is ignored, and the wrapped provider is asked with
        // the original keyboard flag.
        Map<String, Rect> layout = readLayout(file);
        if(layout != null && layout.containsKey("video")) {
            return layout;
        } else {
            return this.provider.getLayout(width, height, keyboardOpen);
        }
    }
}
