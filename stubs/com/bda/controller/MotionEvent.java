package com.bda.controller;

/** Stand-in for the MOGA controller SDK's stick event: the left stick's axes, -1 to 1, y down. */
public final class MotionEvent {
	public static final int AXIS_X = 0;
	public static final int AXIS_Y = 1;
	private final float x;
	private final float y;

	public MotionEvent(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getAxisValue(int axis) {
		return (axis == AXIS_X) ? x : y;
	}
}
