/*
 * Edits one profile's layout for the editor view's current size and orientation, taking layouts
 * and file paths from CachedLayoutProvider. On each size change, edits still pending are saved to
 * the previous file first; then layoutFile switches to the new size and that layout is shown. Each
 * item carries its layout type as its tag. Removals, item changes and a reset to the default set
 * changed, and saveLayout writes the items in list order only when that flag is set, on pause or
 * on the next size change.
 */
package com.zalvevik.gbc.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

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
 * and each on-screen control can be moved and resized, and a long press offers the item's actions.
 * A changed layout is saved, when the screen is left, to the file that CachedLayoutProvider reads
 * for that size.
 */
public class LayoutEditor extends AppCompatActivity
    implements LayoutEditorView.OnSizeChangeListener, LayoutEditorView.OnItemChangeListener {
  /**
   * Each control's part of the controls texture, by its type in the layout.
   */
  private static final Map<String, Rect> SOURCES = new HashMap<>();

  static {
    // These keys are the type names read from the layout and written back in the "type" attribute;
    // showLayout drops an entry whose type is neither here nor "video".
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
  /**
   * The file of the layout on screen, replaced by each onSizeChanged after the old layout has been
   * saved.
   */
  private File layoutFile;
  /**
   * Set by every edit, removal or reset and cleared by saveLayout, so an untouched layout is not
   * written.
   */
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
    // Long-clickable, so the view keeps the touches of a move and a long press opens the menu.
    registerForContextMenu(editor);
  }

  @Override
  public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    // Saves before layoutFile is replaced, so pending edits go to the old size's file and not the
    // new one.
    saveLayout();
    layoutFile = provider.layoutFile(width, height, keyboardOpen);
    showLayout(provider.getLayout(width, height, keyboardOpen));
  }

  private void showLayout(Map<String, Rect> layout) {
    editor.clearItems();

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Without scaling the texture keeps its pixel size, so the SOURCES rectangles, given in
    // texture pixels, cut out the right parts at any screen density.
    options.inScaled = false;
    Bitmap texture = BitmapFactory.decodeResource(getResources(), R.drawable.controls, options);
    LayoutEditorView.LayoutItem video = null;
    for (Map.Entry<String, Rect> entry : layout.entrySet()) {
      String type = entry.getKey();
      Rect source = SOURCES.get(type);
      Bitmap bitmap;
      if (source != null) {
        bitmap = Bitmap.createBitmap(texture, source.left, source.top, source.width(),
            source.height());
      } else if ("video".equals(type)) {
        // The video area has no texture part: it is drawn as an opaque dark grey 160x144 bitmap.
        bitmap = Bitmap.createBitmap(160, 144, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF404040);
      } else {
        continue;
      }
      // The Rect is copied, so moving the item leaves the Rect in the layout map unchanged.
      LayoutEditorView.LayoutItem item = editor.addItem(bitmap, new Rect(entry.getValue()));
      item.setTag(type);
      // Items cannot shrink below half their bitmap; the video area, for example, stops at 80x72.
      item.setMinSize(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
      item.updateKeepAspect();
      if ("video".equals(type)) {
        video = item;
      }
    }
    // The video area lies under the controls, so a touch on a control finds the control.
    if (video != null) {
      editor.getAllItems().remove(video);
      editor.getAllItems().add(0, video);
    }
    editor.invalidate();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    LayoutEditorView.LayoutItem item = ((LayoutEditorView.ItemContextMenuInfo) menuInfo).item;
    // No menu is shown when the long press carries no item.
    if (item == null) {
      return;
    }
    getMenuInflater().inflate(R.menu.layout_editor_menu_context, menu);
    menu.findItem(R.id.action_keep_aspect).setChecked(item.isKeepAspect());
    // A layout without the video area is not read back.
    menu.findItem(R.id.action_remove).setEnabled(!"video".equals(item.getTag()));
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    LayoutEditorView.LayoutItem item =
        ((LayoutEditorView.ItemContextMenuInfo) menuItem.getMenuInfo()).item;
    switch (menuItem.getItemId()) {
      case R.id.action_bring_to_front:
        editor.bringToFront(item);
        return true;

      case R.id.action_keep_aspect:
        item.setKeepAspect(!item.isKeepAspect());
        return true;

      case R.id.action_remove:
        editor.removeItem(item);
        // Marks the layout changed, so the next save leaves the removed item out.
        changed = true;
        return true;

      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.layout_editor_menu_options, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == R.id.action_default_layout) {
      // Replaces every item with the default for the editor's current size; changed is set, so the
      // default overwrites the saved file even if it is not touched again.
      showLayout(provider.getDefaultLayout(editor.getWidth(), editor.getHeight(), keyboardOpen));
      changed = true;
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onItemChanged(LayoutEditorView.LayoutItem item) {
    changed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on pause writes the edits whenever the screen is left.
    saveLayout();
  }

  /**
   * Writes &lt;layout&gt;&lt;control type="dpad" bounds="left,top,right,bottom"/&gt;...&lt;/layout&gt;.
   */
  private void saveLayout() {
    if (!changed) {
      return;
    }
    // The flag is cleared before writing, so a failed write is not retried until another edit sets
    // it again.
    changed = false;
    try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(layoutFile))) {
      XmlSerializer serializer = Xml.newSerializer();
      serializer.setOutput(stream, "UTF-8");
      serializer.startDocument(null, null);
      serializer.startTag(null, "layout");
      // Items are written in list order, which is their drawing order; after showLayout the video
      // area comes first.
      for (LayoutEditorView.LayoutItem item : editor.getAllItems()) {
        Rect bounds = item.getBounds();
        serializer.startTag(null, "control");
        serializer.attribute(null, "type", (String) item.getTag());
        // For a control at left 10, top 20, 100 wide and 100 high this writes "10,20,110,120".
        serializer.attribute(null, "bounds",
            bounds.left + "," + bounds.top + "," + bounds.right + "," + bounds.bottom);
        serializer.endTag(null, "control");
      }
      serializer.endTag(null, "layout");
      serializer.endDocument();
    } catch (IOException e) {
      // The error is only printed, and the flag stays cleared.
      e.printStackTrace();
    }
  }
}
