/*
 * Editable canvas of bitmap items that the user can select, drag and resize by touch, with
 * positions snapped to a grid. Items sit in a list whose order is paint order and, read backwards,
 * hit-test order. The current item carries an ItemSelectionFrame, a handle bitmap placed beside
 * one of its corners. A press on the handle starts a ResizeTouchHandler, and a press on an item
 * selects it and starts a MoveTouchHandler. When a drag changes the item, the handler updates the
 * item's own Rect, invalidates the old and new areas and reports through OnItemChangeListener.
 * View size changes are passed on to OnSizeChangeListener.
 */
package com.zalvevik.gbc.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gbc.R;

import java.util.ArrayList;
import java.util.List;

public final class LayoutEditorView extends View {
  /**
   * Paint order: onDraw draws from first to last, so later items cover earlier ones.
   */
  private final ArrayList<LayoutItem> items = new ArrayList<>();
  private final Paint paint = new Paint();
  /**
   * Handle image decoded once here and handed to every ItemSelectionFrame this view creates.
   */
  private final Bitmap bitmap;
  private OnItemChangeListener itemListener;
  private OnSizeChangeListener sizeListener;
  /**
   * Pixel step for snapToGrid; setGridSize expects a nonzero value, as the modulo in snapToGrid
   * throws ArithmeticException on zero.
   */
  private int gridSize = 16;
  private LayoutItem currentItem;
  /**
   * Non-null exactly while currentItem is non-null; setCurrentItem, removeItem and clearItems
   * change both together, and invalidateItem, onDraw and MoveTouchHandler rely on it.
   */
  private ItemSelectionFrame selectionFrame;
  /**
   * Gesture in progress: set on ACTION_DOWN when a handle or item is hit, cleared on ACTION_UP or
   * ACTION_CANCEL.
   */
  private TouchHandler touchHandler;

  public LayoutEditorView(Context context) {
    super(context);
    paint.setFilterBitmap(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(0);
    paint.setColor(0xFF00FF00);
    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edit_frame);
  }

  /**
   * Clamps value into [min, max], then rounds it down to a multiple of gridSize counted from 0,
   * not from min; a result less than one grid cell below max jumps to max itself, so an item can
   * sit flush against the far edge.
   */
  private int snapToGrid(int value, int min, int max) {
    // clamp bounds
    if (value < min) {
      value = min;
    }
    if (value > max) {
      value = max;
    }

    // snap to grid
    int grid = value - value % gridSize;

    // don't let overflow to next grid cell
    if (grid > max - gridSize) {
      // Example with gridSize 16 and max 100: 37 gives 32 and 95 gives 80, but 100 rounds to 96,
      // which is above 84, so 100 is returned.
      grid = max;
    }

    return grid;
  }

  /**
   * Walks the list from the end, so where items overlap the one painted on top wins; returns null
   * when no bounds contain the point.
   */
  private LayoutItem findItemAt(int x, int y) {
    for (int i = items.size(); --i >= 0; ) {
      LayoutItem item = items.get(i);
      if (item.getBounds().contains(x, y)) {
        return item;
      }
    }
    return null;
  }

  /**
   * The item keeps the given Rect itself rather than a copy, so later moves and resizes change the
   * caller's Rect too.
   */
  public LayoutItem addItem(Bitmap bitmap, Rect bounds) {
    LayoutItem item = new LayoutItem(bitmap, bounds);
    items.add(item);
    invalidate(bounds);
    return item;
  }

  /**
   * Moves the item to the end, which onDraw paints last and findItemAt checks first. Does nothing
   * if the item isn't listed.
   */
  public void bringToFront(LayoutItem item) {
    if (items.remove(item)) {
      items.add(item);
      invalidateItem(item);
    }
  }

  /**
   * Returns the live list; changing it directly skips the invalidation and selection bookkeeping
   * of addItem and removeItem.
   */
  public List<LayoutItem> getAllItems() {
    return items;
  }

  @Override
  protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
    // On a long press, ACTION_DOWN in onTouchEvent has already selected the item under the finger,
    // so the menu receives the pressed item.
    ItemContextMenuInfo info = new ItemContextMenuInfo();
    info.item = currentItem;
    return info;
  }

  public LayoutItem getCurrentItem() {
    return currentItem;
  }

  /**
   * Repaints the item's area and, for the current item, its handle too; this needs selectionFrame
   * to be set whenever item is currentItem.
   */
  void invalidateItem(LayoutItem item) {
    invalidate(item.getBounds());
    if (item == currentItem) {
      invalidate(selectionFrame.getBounds());
    }
  }

  void notifyItemChanged(LayoutItem item) {
    if (itemListener != null) {
      itemListener.onItemChanged(item);
    }
  }

  /**
   * Removes the item from the canvas.
   *
   * @param item UI item
   */
  public void removeItem(LayoutItem item) {
    // Invalidates before removing so the vacated area, including the handle of a selected item, is
    // repainted; removing the current item also drops the selection and any gesture on it.
    invalidateItem(item);
    items.remove(item);
    if (currentItem == item) {
      currentItem = null;
      selectionFrame = null;
      touchHandler = null;
    }
  }

  /**
   * Removes all UI items from the canvas.
   */
  public void clearItems() {
    items.clear();
    currentItem = null;
    selectionFrame = null;
    touchHandler = null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // List order gives z-order; the selection outline and handle are drawn after all items so
    // nothing covers them.
    for (LayoutItem item : items) {
      item.draw(canvas, paint);
    }
    if (currentItem != null) {
      // draw selection rect
      Rect bounds = currentItem.getBounds();
      // Outline inset by one pixel so the hairline stroke falls inside the item's bounds and thus
      // inside its invalidated area.
      canvas.drawRect(bounds.left + 1,
          bounds.top + 1,
          bounds.right - 1,
          bounds.bottom - 1,
          paint);

      // draw resize frame
      selectionFrame.draw(canvas);
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    if (sizeListener != null) {
      sizeListener.onSizeChanged(width, height, oldWidth, oldHeight);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The handle is tested before items, so a press on it resizes even when it lies over
        // another item.
        if (selectionFrame != null && selectionFrame.getBounds().contains(x, y)) {
          touchHandler = new ResizeTouchHandler(selectionFrame);
        } else {
          // A press on empty space passes null here and clears the selection, leaving no handler
          // for the gesture.
          setCurrentItem(findItemAt(x, y));
          if (currentItem != null) {
            touchHandler = new MoveTouchHandler(currentItem);
          }
        }
        if (touchHandler != null) {
          touchHandler.onStart(x, y);
        }
        // Move gestures fall through to super.onTouchEvent so the View's long-press detection, and
        // with it the context menu, still runs; resize and empty-space presses are consumed here.
        if (touchHandler instanceof MoveTouchHandler) {
          // handle this in super.onTouchEvent() for long press support
          break;
        }
        return true;

      case MotionEvent.ACTION_MOVE:
        if (touchHandler != null) {
          // Coordinates are truncated to whole pixels before the handler snaps them.
          touchHandler.onDrag((int) event.getX(), (int) event.getY());
        }
        break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (touchHandler != null) {
          // The handler is dropped on both release and cancel, so the next ACTION_DOWN decides
          // afresh between resize and move.
          touchHandler.onEnd();
          touchHandler = null;
        }
        break;
    }

    return super.onTouchEvent(event);
  }

  /**
   * Selects the given UI item.
   *
   * @param item UI item
   */
  public void setCurrentItem(LayoutItem item) {
    // Invalidates the old item with its handle before switching, then builds a fresh frame whose
    // corner follows the new item's position; selecting the same item again does nothing.
    if (currentItem != item) {
      if (currentItem != null) {
        invalidateItem(currentItem);
      }

      currentItem = item;
      selectionFrame = null;

      if (item != null) {
        selectionFrame = new ItemSelectionFrame(bitmap, item);
        invalidateItem(item);
      }
    }
  }

  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  /**
   * Sets the listener of any changes in UI items.
   *
   * @param itemListener the listener
   */
  public void setOnItemChangeListener(OnItemChangeListener itemListener) {
    this.itemListener = itemListener;
  }

  /**
   * Sets the listener of size changes.
   *
   * @param sizeListener the listener
   */
  public void setOnSizeChangeListener(OnSizeChangeListener sizeListener) {
    this.sizeListener = sizeListener;
  }

  /**
   * Listener for monitoring size changes.
   */
  public interface OnSizeChangeListener {
    void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
  }

  /**
   * Listener for monitoring item changes.
   */
  public interface OnItemChangeListener {
    void onItemChanged(LayoutItem item);
  }

  /**
   * Contains optional information that's presented when a context menu is requested.
   */
  public static class ItemContextMenuInfo implements ContextMenu.ContextMenuInfo {
    /**
     * The target item of the context menu action.
     */
    public LayoutItem item;
  }

  /**
   * UI item drawn on the canvas
   */
  public final class LayoutItem {
    private final Bitmap bitmap;
    private final Rect bounds;
    private boolean keepAspect = true;
    private int minWidth;
    private int minHeight;
    private Object tag;

    LayoutItem(Bitmap itemBitmap, Rect itemBounds) {
      this.bitmap = itemBitmap;
      this.bounds = itemBounds;
    }

    void draw(Canvas canvas, Paint paint) {
      canvas.drawBitmap(bitmap, null, bounds, paint);
    }

    /**
     * Fits a proposed rectangle from a resize drag: enforces minWidth, keeps the bitmap's aspect
     * ratio if asked, enforces minHeight, then rebuilds the edges on the dragged side from the
     * fixed opposite edges and copies the result into this item's bounds, leaving it in newBounds
     * as well.
     */
    void applyBounds(Rect newBounds, int anchorFlags) {
      int height = newBounds.height();
      int width = newBounds.width();

      if (width < minWidth) {
        width = minWidth;
      }

      // Height follows width by the bitmap's proportions, capped at the view height; for a 200x100
      // bitmap a width of 160 gives height 80, and in a 60 pixel tall view height drops to 60 and
      // width to 120.
      if (keepAspect) {
        height = width * bitmap.getHeight() / bitmap.getWidth();
        if (height > getHeight()) {
          height = getHeight();
          width = height * bitmap.getWidth() / bitmap.getHeight();
        }
      }

      // Applied after the aspect step, so a large minHeight wins over the ratio.
      if (height < minHeight) {
        height = minHeight;
      }

      // ANCHOR_RIGHT set means the right edge is the one being dragged, so the left edge stays
      // put; unset, the right edge stays and the left moves. ANCHOR_BOTTOM works the same way
      // vertically.
      if ((anchorFlags & ItemSelectionFrame.ANCHOR_RIGHT) == 0) {
        newBounds.left = newBounds.right - width;
      } else {
        newBounds.right = newBounds.left + width;
      }

      if ((anchorFlags & ItemSelectionFrame.ANCHOR_BOTTOM) == 0) {
        newBounds.top = newBounds.bottom - height;
      } else {
        newBounds.bottom = newBounds.top + height;
      }

      bounds.set(newBounds);
    }

    public Rect getBounds() {
      return bounds;
    }

    public Object getTag() {
      return tag;
    }

    public void setTag(Object tag) {
      this.tag = tag;
    }

    public boolean isKeepAspect() {
      return keepAspect;
    }

    /**
     * Turning it on recomputes height from the current width, capped at the view height, and
     * recenters the item on its old center snapped to the grid; turning it off leaves bounds as
     * they are. With a 200x100 bitmap, grid 16 and bounds 0,0,100,100, height becomes 50, x is
     * 50-50 = 0 and y is 50-25 = 25, which snaps to 16.
     */
    public void setKeepAspect(boolean keepAspect) {
      this.keepAspect = keepAspect;
      if (keepAspect) {
        int width = bounds.width();
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        if (height > getHeight()) {
          height = getHeight();
          width = height * bitmap.getWidth() / bitmap.getHeight();
        }
        setBounds(
            snapToGrid(bounds.centerX() - width / 2, 0, getWidth() - width),
            snapToGrid(bounds.centerY() - height / 2, 0, getHeight() - height),
            width,
            height);
      }
    }

    /**
     * Sets the item's position in the canvas.
     *
     * @param x left position in pixels, 0 means beginning (left edge) of the drawing area
     * @param y top position in pixels, 0 means top edge of the drawing area
     */
    public void setBounds(int x, int y, int width, int height) {
      // Does nothing if the rectangle is unchanged; otherwise invalidates the old and new areas
      // around the write and notifies the item listener, which applyBounds leaves to its caller.
      // Values are neither snapped nor clamped here.
      if (bounds.left != x
          || bounds.top != y
          || bounds.width() != width
          || bounds.height() != height) {
        invalidateItem(this);
        bounds.left = x;
        bounds.top = y;
        bounds.right = x + width;
        bounds.bottom = y + height;
        if (currentItem == this) {
          // The handle may switch corners when the item's center crosses the view's middle.
          selectionFrame.updateAnchor();
        }
        invalidateItem(this);
        notifyItemChanged(this);
      }
    }

    /**
     * Only applyBounds reads these, so they limit resize drags but not setBounds or moves.
     */
    public void setMinSize(int width, int height) {
      minWidth = width;
      minHeight = height;
    }

    public void updateKeepAspect() {
      // True when the height equals the integer aspect height for the current width: a 200x100
      // bitmap at 160x80 gives 160*100/200 = 80, so true, while 160x81 gives false.
      keepAspect = (bounds.width() * bitmap.getHeight() / bitmap.getWidth() == bounds.height());
    }
  }

  private interface TouchHandler {
    void onDrag(int x, int y);

    void onEnd();

    void onStart(int x, int y);
  }

  /**
   * Resize handle of the current item: a Rect the size of the handle bitmap, placed beside the
   * item corner named by anchorFlags.
   */
  private class ItemSelectionFrame {
    /**
     * Bit flags: ANCHOR_RIGHT puts the handle at the right edge, ANCHOR_BOTTOM at the bottom edge;
     * with neither set it sits at the top-left corner.
     */
    static final int ANCHOR_RIGHT = 1;
    static final int ANCHOR_BOTTOM = 2;
    private final Bitmap bitmap;
    private final Rect bounds;
    LayoutItem item;
    int anchorFlags;

    public ItemSelectionFrame(Bitmap bitmap, LayoutItem item) {
      this.bitmap = bitmap;
      this.item = item;
      bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      updateAnchor();
    }

    public void draw(Canvas canvas) {
      canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
      canvas.drawRect(bounds.left + 1,
          bounds.top + 1,
          bounds.right - 1,
          bounds.bottom - 1,
          paint);
    }

    public Rect getBounds() {
      return bounds;
    }

    /**
     * Points the handle toward the larger free space: an item centered in the left half gets its
     * handle on the right, one in the top half gets it at the bottom, and a center exactly on the
     * middle counts as left or top.
     */
    public void updateAnchor() {
      Rect b = item.getBounds();
      anchorFlags = 0;
      if (b.centerX() <= getWidth() / 2) {
        anchorFlags |= ANCHOR_RIGHT;
      }
      if (b.centerY() <= getHeight() / 2) {
        anchorFlags |= ANCHOR_BOTTOM;
      }

      // anchor handle
      placeFrame();
    }

    /**
     * Puts the handle just outside the item at the anchored corner, or inside the item on any axis
     * where outside would leave the view. With view width 480 and handle width 32, an item at left
     * 300 without ANCHOR_RIGHT gives x = 268, while an item at left 10 gives -22, so x becomes 10.
     */
    public void placeFrame() {
      // place anchor handle
      final Rect b = item.getBounds();
      final int w = bounds.width();
      final int h = bounds.height();
      int x;
      int y;
      if ((anchorFlags & ANCHOR_RIGHT) == 0) {
        x = b.left - w;
        if (x < 0) {
          x = b.left;
        }
      } else {
        x = b.right;
        if (x > getWidth() - w) {
          x = b.right - w;
        }
      }
      if ((anchorFlags & ANCHOR_BOTTOM) == 0) {
        y = b.top - h;
        if (y < 0) {
          y = b.top;
        }
      } else {
        y = b.bottom;
        if (y > getHeight() - h) {
          y = b.bottom - h;
        }
      }
      bounds.offsetTo(x, y);
    }
  }

  /**
   * Drags the current item while keeping the finger's offset from its top-left corner fixed,
   * snapping that corner to the grid within the view.
   */
  private class MoveTouchHandler implements TouchHandler {
    private final LayoutItem item;
    private int offsetX;
    private int offsetY;

    public MoveTouchHandler(LayoutItem item) {
      this.item = item;
    }

    @Override
    public void onDrag(int x, int y) {
      Rect bounds = item.getBounds();

      // Example with gridSize 16 and offsetX 10: a finger at x 55 gives 45, which snaps to 32; the
      // upper bound keeps the whole item inside the view width.
      x = snapToGrid(
          x - offsetX, 0,
          getWidth() - bounds.width());

      y = snapToGrid(
          y - offsetY, 0,
          getHeight() - bounds.height());

      if (x != bounds.left || y != bounds.top) {
        invalidateItem(item);
        bounds.offsetTo(x, y);
        // The handle may flip corners as the item's center crosses the view's middle.
        selectionFrame.updateAnchor();
        invalidateItem(item);
        notifyItemChanged(item);
        // A real move cancels the pending long press, so dragging doesn't open the context menu.
        cancelLongPress();
      }
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onStart(int x, int y) {
      Rect bounds = item.getBounds();
      offsetX = x - bounds.left;
      offsetY = y - bounds.top;
    }
  }

  /**
   * Resizes the item by dragging the edges on the handle's side while the opposite edges stay
   * fixed.
   */
  private class ResizeTouchHandler implements TouchHandler {
    private final ItemSelectionFrame frame;
    private final Rect tempBounds = new Rect();
    private final LayoutItem item;
    private final int anchorFlags;
    private Rect startBounds;
    private int startX;
    private int startY;

    public ResizeTouchHandler(ItemSelectionFrame frame) {
      this.frame = frame;
      // Copied at the start so the dragged side stays the same for the whole gesture; during the
      // drag only placeFrame runs, which moves the handle without changing the frame's flags.
      anchorFlags = frame.anchorFlags;
      item = frame.item;
    }

    @Override
    public void onDrag(int x, int y) {
      int moveX = x - startX;
      int moveY = y - startY;
      // Each event starts from the bounds captured in onStart plus the total finger travel, so
      // snapping errors don't pile up across events.
      tempBounds.set(startBounds);
      if ((anchorFlags & ItemSelectionFrame.ANCHOR_RIGHT) == 0) {
        // Edges snap within the full view size, so a dragged edge can reach the view border
        // exactly.
        tempBounds.left = snapToGrid(startBounds.left + moveX, 0, getWidth());
      } else {
        tempBounds.right = snapToGrid(startBounds.right + moveX, 0, getWidth());
      }
      if ((anchorFlags & ItemSelectionFrame.ANCHOR_BOTTOM) == 0) {
        tempBounds.top = snapToGrid(startBounds.top + moveY, 0, getHeight());
      } else {
        tempBounds.bottom = snapToGrid(startBounds.bottom + moveY, 0, getHeight());
      }
      // Skips the repaint and listener call when the snapped rectangle equals the current bounds.
      if (!tempBounds.equals(item.getBounds())) {
        invalidateItem(item);
        item.applyBounds(tempBounds, anchorFlags);
        frame.placeFrame();
        invalidateItem(item);
        notifyItemChanged(item);
      }
    }

    @Override
    public void onEnd() {
      invalidateItem(item);
      // After the gesture the handle may move to another corner, so the old and the new handle
      // areas are invalidated on either side of updateAnchor.
      frame.updateAnchor();
      invalidateItem(item);
    }

    @Override
    public void onStart(int x, int y) {
      // A copy, since the item's own Rect changes during the drag.
      startBounds = new Rect(item.getBounds());
      startX = x;
      startY = y;
    }
  }
}
