package com.obmero.touchless_a3d.gesture;

/**
 * Stand-in for the Touchless A3D engine's gesture event: it carries its text.
 */
public class Event {

	private final String mText;

	public Event(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}
}
