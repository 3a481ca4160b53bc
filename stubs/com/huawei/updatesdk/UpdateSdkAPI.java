// Stand-in for Huawei AppGallery update SDK's entry point, which no registry serves: there is no
// store to ask, so every check answers through onUpdateInfo that no update is available.
package com.huawei.updatesdk;

import android.content.Context;
import android.content.Intent;

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class UpdateSdkAPI {
    /** Value of the "status" extra meaning that no update is available. */
    public static final int NO_UPGRADE_INFO = 3;

    public static void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        Intent intent = new Intent();
        intent.putExtra("status", NO_UPGRADE_INFO);
        callback.onUpdateInfo(intent);
    }
}
