package com.allaren.hairball;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's process: Robolectric reports pid 0, which no app process has on a device; give the
 * process a real pid before the application is created, as a device does.
 */
public class HostProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowProcess.setPid(4242);
    }
}
