// Stand-in for the Garmin Connect IQ companion SDK's watch app class, which no registry serves:
// an app id and its install status on a watch (UNKNOWN until the stand-in ConnectIQ looks it up).
package com.garmin.android.connectiq;

public class IQApp {
    public enum IQAppStatus {
        INSTALLED, NOT_INSTALLED, UNKNOWN
    }

    private final String applicationId;
    private final IQAppStatus status;

    public IQApp(String applicationId) {
        this(applicationId, IQAppStatus.UNKNOWN);
    }

    IQApp(String applicationId, IQAppStatus status) {
        this.applicationId = applicationId;
        this.status = status;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public IQAppStatus getStatus() {
        return status;
    }
}
