package com.allaren.base;

/**
 * A presenter bound to its view: attachView gives it the view, and the hosting Activity or
 * Fragment forwards its resume, pause and destroy.
 */
public interface Identifiable<V> {

    void attachView(V view);

    void onDestroy();

    default void resume() {
    }

    default void pause() {
    }
}
