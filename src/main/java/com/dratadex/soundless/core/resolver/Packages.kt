/*
 * Holds the package names of the supported apps and builds their MessengerPackage descriptions.
 * Every lookup by name goes through a freshly built list.
 */
package com.dratadex.soundless.core.resolver

import android.content.Context

/**
 * Identifiers for certain packages.
 */
object Packages {
    val PHONE_PACKAGE_NAME = "com.android.incallui"
    val SMS_PACKAGE_NAME = "com.android.mms"
    val WHATSAPP_PACKAGE_NAME = "com.whatsapp"
    val MESSENGER_PACKAGE_NAME = "com.facebook.orca"
    val VIBER_PACKAGE_NAME = "com.viber.voip"
    val TELEGRAM_PACKAGE_NAME = "org.telegram.messenger"
    val VKONTAKTE_PACKAGE_NAME = "com.vkontakte.android"

    /**
     * Returns a new list in fixed order with the phone package first, so a caller may change it
     * without affecting later calls.
     */
    fun getPackages(context: Context): ArrayList<MessengerPackage> {
        val list = ArrayList<MessengerPackage>()

        list.add(PackagePhone())
        list.add(PackageSMS())
        list.add(PackageWhatsapp())
        list.add(PackageFacebook(context))
        list.add(PackageViber())
        list.add(PackageTelegram())
        list.add(PackageVkontakte())

        return list
    }

    /**
     * Scans the list in order and returns the first exact name match, or null for any unknown
     * name. Each call constructs all seven packages again.
     */
    fun getPackageByName(packageName: String, context: Context): MessengerPackage? {
        for (messengerPackage in getPackages(context)) {
            if (messengerPackage.packageName == packageName) {
                return messengerPackage
            }
        }

        return null
    }
}
