/*
 * Callback contract through which gesture events arrive as plain strings.
 */
package de.cyrodex.backen.react;

public interface A3DGestureEventListener {
    void onGestureEvent(String event);
}
