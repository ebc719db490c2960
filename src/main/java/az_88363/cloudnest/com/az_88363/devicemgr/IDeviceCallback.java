/*
 * Events DeviceMgr delivers to registered listeners about logger devices.
 */
package az_88363.cloudnest.com.az_88363.devicemgr;

public interface IDeviceCallback {

    void onAddDevice(LoggerDevice device);
    void onRemoveDevice(LoggerDevice device);
    void onDataUpdate(LoggerDevice device);

}
