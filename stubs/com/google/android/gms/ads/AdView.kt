// Stand-in for the ad service's banner view (not served here): a plain View that inflates from
// XML and shows no ads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A plain View that never loads or shows an ad, unlike the library's AdView, which is a ViewGroup
 * that loads and displays ads.
 */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs)
