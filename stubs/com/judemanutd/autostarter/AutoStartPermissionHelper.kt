// Stand-in for the auto-start helper library (not served here): it knows the auto-start screens of
// a few device makers, picked by Build.MANUFACTURER, and opens the one of this device.
package com.judemanutd.autostarter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

class AutoStartPermissionHelper private constructor() {

    private val autoStartScreens = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "letv" to ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
    )

    private fun autoStartScreen() = autoStartScreens[Build.MANUFACTURER.lowercase()]

    fun isAutoStartPermissionRequired(context: Context): Boolean = autoStartScreen() != null

    fun getAutoStartPermission(context: Context, requestCode: Int) {
        // Starts the maker's screen without checking that its package is installed, so a missing
        // one throws here; the library checks for the package first and covers more makers.
        val intent = Intent().setComponent(autoStartScreen() ?: return)
        if (context is Activity && requestCode >= 0) {
            context.startActivityForResult(intent, requestCode)
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        private val instance = AutoStartPermissionHelper()

        fun getInstance() = instance
    }
}
