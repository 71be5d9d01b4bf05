/*
 * Keeps one shared, ordered list of gesture listeners that modules add themselves to and remove
 * themselves from. Callers reach it through a lazily created static instance.
 */
package de.cyrodex.backen.react;

import java.util.ArrayList;

public class A3DGestureListenerRegistry {

    private ArrayList<A3DGestureEventListener> listeners = new ArrayList<>();
    private static A3DGestureListenerRegistry instance;

    public A3DGestureListenerRegistry() {

    }

    public void addOnGestureEventListener(A3DGestureEventListener listener) {
        this.listeners.add(listener);
    }

    public void removeOnGestureEventListener(A3DGestureEventListener listener) {
        this.listeners.remove(listener);
    }

    public ArrayList<A3DGestureEventListener> getListeners() {
        return listeners;
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static A3DGestureListenerRegistry getA3DGestureListenerRegistry() {
        if (instance == null) {
            instance = new A3DGestureListenerRegistry();
        }
        return instance;
    }
}
