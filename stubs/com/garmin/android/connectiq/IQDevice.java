// Stand-in for the Garmin Connect IQ companion SDK's device class, which no registry serves: a
// watch's id, name and the status the stand-in ConnectIQ last gave it.
package com.garmin.android.connectiq;

public class IQDevice {
    public enum IQDeviceStatus {
        CONNECTED, NOT_CONNECTED, NOT_PAIRED, UNKNOWN
    }

    private final long deviceId;
    private final String friendlyName;
    private volatile IQDeviceStatus status = IQDeviceStatus.UNKNOWN;

    public IQDevice(long deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public long getDeviceIdentifier() {
        return deviceId;
    }

    public IQDeviceStatus getStatus() {
        return status;
    }

    void setStatus(IQDeviceStatus status) {
        this.status = status;
    }
}
