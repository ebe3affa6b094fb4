package io.albevex.wallet;

import androidx.work.impl.WorkManagerImpl;

import com.zalvovan.pushnotification.remote.NotificationClickReceiver;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new MainApplication for each test but keeps the JVM's statics. Before each
 * test's app is created, this forgets what the last app's onCreate set up once per process (its
 * WorkManager, the push-click receiver), so that MainApplication sets them up for this app as
 * Android does in a new process. Named in META-INF/services.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(NotificationClickReceiver.class, "receiver", null);
    }
}
