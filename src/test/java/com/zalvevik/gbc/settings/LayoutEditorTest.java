/*
 * Tests the touch layout editor for the profile My Pad. Each test gets a fresh activity set up
 * through its controller, item finds a control by tag, and savedLayout pauses the activity and
 * reads the stored layout back with CachedLayoutProvider at the editor's size. One test drags a
 * control with touch events and checks the saved bounds. The other uses the long-press menu to
 * bring a control to the front and remove it, then restores the default layout.
 */
package com.zalvevik.gbc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalvevik.gbc.R;

import app.input.layout.CachedLayoutProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {
	/**
	 * JUnit creates a new instance for each test, so these initializers give every test a newly
	 * created activity.
	 */
	private final ActivityController<LayoutEditor> controller = Robolectric.buildActivity(LayoutEditor.class,
			new Intent().putExtra("profile-name", "My Pad")).setup();
	private final LayoutEditor activity = controller.get();
	private final LayoutEditorView editor = (LayoutEditorView)
			((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

	/**
	 * Returns the control whose tag matches, or null when none does.
	 */
	private LayoutEditorView.LayoutItem item(String type) {
		for (LayoutEditorView.LayoutItem item : editor.getAllItems()) {
			if (type.equals(item.getTag())) {
				return item;
			}
		}
		return null;
	}

	private Map<?, ?> savedLayout() {
		// Pausing makes the editor store its layout; a test that goes on using the activity after
		// this must resume the controller first.
		controller.pause();
		return new CachedLayoutProvider("My Pad", activity).getLayout(editor.getWidth(), editor.getHeight(), false);
	}

	@Test
	public void movedControlIsSavedAndReadBackByTheProvider() {
		// The video area lies under the controls.
		assertEquals("video", editor.getAllItems().get(0).getTag());
		LayoutEditorView.LayoutItem dpad = item("dpad");
		Rect before = new Rect(dpad.getBounds());
		// As a finger does, through the window.
		int[] origin = new int[2];
		editor.getLocationInWindow(origin);
		// Window coordinates are the editor's origin in the window plus the dpad's center; the
		// drag then moves 40 right and 60 up.
		int x = origin[0] + before.centerX(), y = origin[1] + before.centerY();
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + 40, y - 60, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + 40, y - 60, 0));
		Rect moved = new Rect(dpad.getBounds());
		assertNotEquals(before, moved);
		// The provider returns the same Rect the editor shows after the drag.
		assertEquals(moved, savedLayout().get("dpad"));
	}

	private void longPressAndChoose(int index) {
		assertTrue(editor.performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	@Test
	public void longPressBringsToFrontAndRemovesAControlAndTheDefaultLayoutComesBack() {
		LayoutEditorView.LayoutItem item = item("start");
		Rect start = item.getBounds();
		editor.setCurrentItem(item);
		// The resize handle's bounds are read from the private selectionFrame while start is
		// selected, before it is removed.
		Rect handle = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(editor, "selectionFrame"), "getBounds");
		longPressAndChoose(0);
		List<LayoutEditorView.LayoutItem> items = editor.getAllItems();
		// Menu item 0 moves the item to the end of the list, where it is drawn last and so on top.
		assertSame(item, items.get(items.size() - 1));
		// Menu item 2 removes the selected control.
		longPressAndChoose(2);
		// Where the removed item's resize handle was, nothing is resized.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// Down lands on the handle's center; move and up are 64 pixels up and to the left of
			// it.
			int move = (action == MotionEvent.ACTION_DOWN) ? 0 : 64;
			editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, handle.centerX() - move, handle.centerY() - move, 0));
		}
		assertFalse(savedLayout().containsKey("start"));

		// savedLayout paused the activity, so it is resumed before the menu is used. The default
		// layout puts start back at its first bounds.
		controller.resume();
		shadowOf(activity).clickMenuItem(R.id.action_default_layout);
		assertEquals(start, savedLayout().get("start"));
	}
}
