// Stand-in for the Garmin Connect IQ companion SDK's tethered (ADB) connection, which no registry
// serves. GarminManager only tells it apart from the wireless one.
package com.garmin.android.connectiq;

public class ConnectIQAdbStrategy extends ConnectIQ {
}
