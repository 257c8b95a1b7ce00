// Compile-only stand-in for the vendor robot-motion service interface android.os.IDeviceManager
// (a device firmware AIDL, not in any SDK). Stub.asInterface gives null without a binder.
package android.os;

public interface IDeviceManager extends IInterface {

    void moveLeft(int angle, int speed, int time) throws RemoteException;

    void moveRight(int angle, int speed, int time) throws RemoteException;

    void moveForward(int distance, int speed) throws RemoteException;

    void moveBackward(int distance, int speed) throws RemoteException;

    abstract class Stub {
        public static IDeviceManager asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface("android.os.IDeviceManager");
            // Remote binders give null here; generated AIDL code wraps them in a proxy.
            return local instanceof IDeviceManager ? (IDeviceManager) local : null;
        }
    }
}
