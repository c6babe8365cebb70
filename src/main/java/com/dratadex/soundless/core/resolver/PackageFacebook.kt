/*
 * Describes the MESSENGER_PACKAGE_NAME app. It is locale sensitive and has an empty account type
 * key; calls are matched by exact notification text and messages by CATEGORY_MESSAGE.
 */
package com.dratadex.soundless.core.resolver

import android.app.Notification
import android.content.Context
import com.dratadex.soundless.R

/**
 * The call text is read from string resources, which is why this class takes a Context.
 */
class PackageFacebook(context: Context): MessengerPackage(
    Packages.MESSENGER_PACKAGE_NAME,
    R.string.facebook,
    R.color.facebookColor,
    R.color.facebookTextColor,
    R.string.messengerClarification,
    R.string.addAccount,
    true,
    "",
    OriginatorNameAcquirerTitle(),
    TypeAcquirer(TypeMatcherCallText(context.getString(R.string.facebookCallIdentifier)),
            TypeMatcherMessageCategory(Notification.CATEGORY_MESSAGE))
) {
}
