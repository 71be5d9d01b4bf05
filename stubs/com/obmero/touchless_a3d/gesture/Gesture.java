package com.obmero.touchless_a3d.gesture;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Touchless A3D engine's gesture: it keeps its JSON definition and its listeners.
 */
public class Gesture {

	public interface Listener {
		void onEvent(Event event);
	}

	private final String mDefinition;
	private final List<Listener> mListeners = new ArrayList<>();

	public Gesture(final String json) {
		mDefinition = json;
	}

	public void registerListener(final Listener listener) {
		mListeners.add(listener);
	}
}
