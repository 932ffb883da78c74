package com.zalvevik.gbc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.input.layout.CachedLayoutProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {
	@Test
	public void movedControlIsSavedAndReadBackByTheProvider() {
		Intent intent = new Intent().putExtra("profile-name", "My Pad");
		ActivityController<LayoutEditor> controller =
				Robolectric.buildActivity(LayoutEditor.class, intent).setup();
		LayoutEditor activity = controller.get();
		LayoutEditorView editor = (LayoutEditorView)
				((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		LayoutEditorView.LayoutItem dpad = null;
		for (LayoutEditorView.LayoutItem item : editor.getAllItems()) {
			if ("dpad".equals(item.getTag())) {
				dpad = item;
			}
		}
		Rect before = new Rect(dpad.getBounds());
		drag(editor, before.centerX(), before.centerY(), before.centerX() + 40, before.centerY() - 60);
		Rect moved = new Rect(dpad.getBounds());
		assertNotEquals(before, moved);
		controller.pause();

		CachedLayoutProvider provider = new CachedLayoutProvider("My Pad", activity);
		assertEquals(moved, provider.getLayout(editor.getWidth(), editor.getHeight(), false).get("dpad"));
	}

	private static void drag(LayoutEditorView view, int x, int y, int toX, int toY) {
		long time = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
