// Stand-in for the device's service manager, publishing the "healthconnect" system service that
// Robolectric lacks; ShadowHealthConnectManager (HealthConnect.kt) does its work. Registered in
// src/test/resources/robolectric.properties.
package stubs;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowHealthServiceManager extends ShadowServiceManager {
    private static final IBinder HEALTH_CONNECT = new Binder();

    @Implementation
    protected static IBinder getService(String name) {
        return Context.HEALTHCONNECT_SERVICE.equals(name) ? HEALTH_CONNECT : ShadowServiceManager.getService(name);
    }
}
