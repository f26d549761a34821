package com.allaren.base.lifecycle;

/**
 * Told by ActivityLifecycleManager about the lifecycle of the activity it was registered for.
 * onRelease follows onDestroy, after which the listener is dropped.
 */
public interface LifecycleListener {

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onRelease();
}
