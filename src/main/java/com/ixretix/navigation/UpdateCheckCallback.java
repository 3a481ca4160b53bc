/*
 * Receives update-check results from the update SDK and, when an upgrade is available, asks
 * MainActivity to show its update dialog. The activity is held only through a weak reference, so a
 * pending check does not keep a destroyed activity in memory. Once that activity has been
 * collected, the result is only ignored.
 */
package com.ixretix.navigation;

import android.content.Intent;
import android.util.Log;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.lang.ref.WeakReference;

class UpdateCheckCallback implements CheckUpdateCallBack {

    private WeakReference<MainActivity> activityRef;

    public UpdateCheckCallback(MainActivity act) {
        this.activityRef = new WeakReference<>(act);
    }

    /**
     * Market install info and store errors are accepted and ignored.
     */
    @Override
    public void onMarketInstallInfo(Intent intent) {
    }

    @Override
    public void onUpdateInfo(Intent intent) {
        if (intent != null) {
            try {

                MainActivity activity = null;
                if (activityRef != null && activityRef.get() != null) {
                    activity = activityRef.get();
                }

                // Missing status and fail-cause extras default to -1, and the fail reason may be
                // null; these values are only logged.
                int status = intent.getIntExtra("status", -1);
                int rtnCode = intent.getIntExtra("failcause", -1);
                String rtnMessage = intent.getStringExtra("failreason");
                Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                // An available upgrade arrives as an ApkUpgradeInfo under the
                // updatesdk_update_info extra, and the dialog is opened with false as its first
                // argument.
                if (info instanceof ApkUpgradeInfo) {

                    if (activity != null) {
                        Log.i("Main", "There is a new update");
                        ApkUpgradeInfo upgradeInfo = (ApkUpgradeInfo) info;
                        MainActivity.instance.showUpdateDialog(false, upgradeInfo);
                    }
                }
                if (activity != null) {
                    Log.i("Main", "onUpdateInfo status: " + status + ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMarketStoreError(int responseCode) {
    }

    @Override
    public void onUpdateStoreError(int responseCode) {
    }
}
