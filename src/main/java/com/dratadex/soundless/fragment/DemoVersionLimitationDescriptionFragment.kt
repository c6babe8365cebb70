/*
 * Shows a popup explaining a demo-version limitation. The description text comes from an optional
 * string resource, and an underlined link opens the store page of the full app. A background tap
 * or the "no thanks" button closes the popup through MainActivity.
 */
package com.dratadex.soundless.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R

class DemoVersionLimitationDescriptionFragment : Fragment() {

    /**
     * Set this before the view is created. If it is null, the description text is empty.
     */
    var descriptionResId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val demoVersionLimitationDescription = FrameLayout(activity)
        inflater.inflate(R.layout.demo_version_limitation_description_layout, demoVersionLimitationDescription, true)

        //Closes popup on 'Background' view click
        demoVersionLimitationDescription.findViewById<View>(R.id.demo_version_limitation_description_background).setOnClickListener {
            (activity as MainActivity).closePopupView()
        }
        demoVersionLimitationDescription.findViewById<View>(R.id.demo_version_description_no_thanks_button).setOnClickListener {
            (activity as MainActivity).closePopupView()
        }

        demoVersionLimitationDescription.findViewById<TextView>(R.id.demo_version_limitation_description_text_view)
                .text = descriptionResId?.run { requireContext().getString(this) } ?: ""

        demoVersionLimitationDescription.findViewById<TextView>(R.id.demo_version_limitation_description_full_version_link)
                .apply {
                    text = SpannableString(requireContext().getString(R.string.demo_version_buy_full_app_message)).apply {
                        // The underline spans the whole text, from index 0 to its length, with no
                        // span flags.
                        setSpan(UnderlineSpan(), 0, this.length, 0)
                    }
                    setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // A market details URI lets whichever app handles that scheme show the
                        // full-version package.
                        intent.data = Uri.parse("market://details?id=com.dratadex.soundless.pro")
                        startActivity(intent)
                    }
                }

        return demoVersionLimitationDescription
    }
}
