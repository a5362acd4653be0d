// Stand-in for the device's running-services list (ActivityManager.getRunningServices): as in
// the system, a service counts as running from its start call on, not only once the start has
// been delivered to it.
package stubs.shadows;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowRunningServices extends ShadowActivityManager {
    @Implementation
    @Override
    protected List<RunningServiceInfo> getRunningServices(int maxNum) {
        List<RunningServiceInfo> running = new ArrayList<>(super.getRunningServices(maxNum));
        List<Intent> pending;
        try {
            pending = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        } catch (RuntimeException concurrentlyChanged) {
            pending = List.of();
        }
        for (Intent intent : pending) {
            if (intent.getComponent() == null) continue;
            if (running.stream().noneMatch(r -> r.service.equals(intent.getComponent()))) {
                RunningServiceInfo info = new RunningServiceInfo();
                info.service = intent.getComponent();
                running.add(info);
            }
        }
        return running;
    }
}
