package com.bda.controller;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Stand-in for the MOGA controller SDK's Controller (the device and its service are not here).
 * A controller that is initialised and not paused hands each event sent with dispatch() to its
 * listener on the listener's handler, as the controller service does with the device's events.
 */
public final class Controller {
	private static final ArrayList<Controller> active = new ArrayList<Controller>();
	private ControllerListener listener;
	private Handler handler;
	private boolean paused;

	private Controller() {
	}

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	/** Connects to the controller service; true when it is there. */
	public boolean init() {
		synchronized (active) {
			active.add(this);
		}
		// Always true here, even with no controller service present; the SDK's init returns false
		// when it cannot bind to its service.
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public void exit() {
		synchronized (active) {
			active.remove(this);
		}
		listener = null;
	}

	/** An event from the device: reaches every listening controller. */
	public static void dispatch(final Object event) {
		synchronized (active) {
			for (final Controller controller : active) {
				final ControllerListener listener = controller.listener;
				if ((listener == null) || controller.paused) {
					continue;
				}
				controller.handler.post(new Runnable() {
					@Override
					public void run() {
						if (event instanceof KeyEvent) {
							listener.onKeyEvent((KeyEvent) event);
						} else {
							listener.onMotionEvent((MotionEvent) event);
						}
					}
				});
			}
		}
	}
}
