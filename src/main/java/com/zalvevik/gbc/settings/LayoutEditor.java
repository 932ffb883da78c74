package com.zalvevik.gbc.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvevik.gbc.R;

import app.feedback.VibratorFactory;
import app.input.layout.CachedLayoutProvider;
import app.input.layout.LayoutProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Edits the layout of the profile named by "profile-name" for this screen's size: the video area
 * and each on-screen control can be moved and resized. A changed layout is saved, when the screen
 * is left, to the file that CachedLayoutProvider reads for that size.
 */
public class LayoutEditor extends AppCompatActivity
    implements LayoutEditorView.OnSizeChangeListener, LayoutEditorView.OnItemChangeListener {
  /**
   * Each control's part of the controls texture, by its type in the layout.
   */
  private static final Map<String, Rect> SOURCES = new HashMap<>();

  static {
    SOURCES.put("dpad", LayoutProvider.dpadRect);
    SOURCES.put("ab", LayoutProvider.abRect);
    SOURCES.put("a", LayoutProvider.aRect);
    SOURCES.put("b", LayoutProvider.bRect);
    SOURCES.put("turbo_ab", LayoutProvider.turboAbRect);
    SOURCES.put("a+b", LayoutProvider.aPlusBRect);
    SOURCES.put("start", LayoutProvider.startRect);
    SOURCES.put("load", LayoutProvider.loadRect);
    SOURCES.put("save", LayoutProvider.saveRect);
    SOURCES.put("ff", LayoutProvider.ffRect);
    SOURCES.put("ss", LayoutProvider.ssRect);
    SOURCES.put("menu", LayoutProvider.menuRect);
  }

  private CachedLayoutProvider provider;
  private LayoutEditorView editor;
  private boolean keyboardOpen;
  private File layoutFile;
  private boolean changed;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    provider = new CachedLayoutProvider(getIntent().getStringExtra("profile-name"), this);
    // The emulator screen asks for its landscape layout as the "keyboard open" one.
    keyboardOpen = VibratorFactory.isLandscape(getResources().getConfiguration());
    editor = new LayoutEditorView(this);
    editor.setOnSizeChangeListener(this);
    editor.setOnItemChangeListener(this);
    setContentView(editor);
  }

  @Override
  public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight) {
    saveLayout();
    layoutFile = provider.layoutFile(width, height, keyboardOpen);
    editor.clearItems();

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.controls, options);
    Map<String, Rect> layout = provider.getLayout(width, height, keyboardOpen);
    for (Map.Entry<String, Rect> entry : layout.entrySet()) {
      String type = entry.getKey();
      Rect source = SOURCES.get(type);
      Bitmap bitmap;
      if (source != null) {
        bitmap = Bitmap.createBitmap(texture, source.left, source.top, source.width(),
            source.height());
      } else if ("video".equals(type)) {
        bitmap = Bitmap.createBitmap(160, 144, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF404040);
      } else {
        continue;
      }
      LayoutEditorView.LayoutItem item = editor.addItem(bitmap, new Rect(entry.getValue()));
      item.setTag(type);
      item.setMinSize(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
      item.updateKeepAspect();
    }
    editor.invalidate();
  }

  @Override
  public void onItemChanged(LayoutEditorView.LayoutItem item) {
    changed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    saveLayout();
  }

  /**
   * Writes &lt;layout&gt;&lt;control type="dpad" bounds="left,top,right,bottom"/&gt;...&lt;/layout&gt;.
   */
  private void saveLayout() {
    if (!changed) {
      return;
    }
    changed = false;
    try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(layoutFile))) {
      XmlSerializer serializer = Xml.newSerializer();
      serializer.setOutput(stream, "UTF-8");
      serializer.startDocument(null, null);
      serializer.startTag(null, "layout");
      for (LayoutEditorView.LayoutItem item : editor.getAllItems()) {
        Rect bounds = item.getBounds();
        serializer.startTag(null, "control");
        serializer.attribute(null, "type", (String) item.getTag());
        serializer.attribute(null, "bounds",
            bounds.left + "," + bounds.top + "," + bounds.right + "," + bounds.bottom);
        serializer.endTag(null, "control");
      }
      serializer.endTag(null, "layout");
      serializer.endDocument();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
