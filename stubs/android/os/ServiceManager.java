// Compile-only stand-in for the hidden Android API android.os.ServiceManager (not in the public
// SDK). No system services are registered here, so getService answers null.
package android.os;

public final class ServiceManager {

    public static IBinder getService(String name) {
        // Always null here; Android returns the registered service's binder.
        return null;
    }
}
