/*
 * Callbacks for a device's state change and for detection starting and ending.
 */
package com.mellaro.shared.configuration;

public interface IDeviceDetectedListener {
    public void deviceStateChanged(DeviceInfo device);
    public void startDetectingDevice();
    public void endDetectingDevice();
}
