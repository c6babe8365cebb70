/*
 * Warns that the current locale may not be supported. It lists each messenger package marked
 * locale-sensitive and fills a template with the locale's language code and that list. An
 * underlined contact link opens an email chooser pre-filled with the language. The background
 * swallows taps, so the only way out is the "got it" button, which runs the close listener.
 */
package com.dratadex.soundless.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.dratadex.soundless.R
import com.dratadex.soundless.core.resolver.Packages
import java.util.Locale

class LocaleWarningFragment : Fragment() {
    /**
     * Defaults to a no-op, so "got it" is harmless when no listener was attached.
     */
    private var closeListener: () -> Unit = { }

    /**
     * A fluent setter that returns the same fragment, so the listener can be chained onto
     * construction.
     */
    fun withCloseListener(closeListener: () -> Unit) : LocaleWarningFragment {
        return this.apply { this.closeListener = closeListener }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val localeWarningLayout = FrameLayout(activity)
        inflater.inflate(R.layout.locale_warning_layout, localeWarningLayout, true)

        // The empty listener consumes background taps, so they neither close the popup nor reach
        // the views underneath.
        localeWarningLayout.findViewById<View>(R.id.locale_warning_background).setOnClickListener {}

        // Read once, so the message and the email body name the same language code.
        val locale = Locale.getDefault()
        val messengerListBuilder = StringBuilder()
        for (messengerPackage in Packages.getPackages(requireContext())) {
            // Packages that are not locale-sensitive are skipped. If none qualify, the template
            // receives an empty list.
            if (!messengerPackage.isLocaleSensitive) continue

            // Each entry ends with the platform line separator, so two sensitive messengers give
            // two lines plus a trailing break.
            messengerListBuilder.append(String.format(
                requireContext().getString(R.string.locale_warning_messenger_template),
                requireContext().getString(messengerPackage.appNameResId)
            )).append(System.lineSeparator())
        }
        // The language code fills the template's first placeholder and the messenger list fills
        // the second.
        localeWarningLayout.findViewById<TextView>(R.id.locale_warning_message_view)
            .text = String.format(
                requireContext().getString(R.string.locale_warning),
                locale.language,
                messengerListBuilder.toString()
            )

        val contactUsText = requireContext().getString(R.string.locale_contact)
        val contactUsLink = SpannableString(contactUsText).apply { setSpan(UnderlineSpan(), 0, contactUsText.length, 0) }
        localeWarningLayout.findViewById<TextView>(R.id.locale_warning_contact_us).apply {
            text = contactUsLink
            setOnClickListener {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    // The message/rfc822 type narrows the chooser to apps that handle email.
                    type = "message/rfc822"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "Important alwaysRingingContacts locale")
                    putExtra(Intent.EXTRA_TEXT, "Hey, I would like to have support for my locale (${locale.language}) in your application!")
                }
                startActivity(Intent.createChooser(intent, "Send Email"))
            }
        }

        localeWarningLayout.findViewById<Button>(R.id.locale_warning_got_it_button).setOnClickListener { closeListener() }

        return localeWarningLayout
    }
}
