/*
 * Shows the app's settings screen, loads each stored setting from a Room database on a background
 * thread, and writes every change straight back. onCreateView inflates the layout, builds the
 * database, binds the views and starts one worker thread that runs the setup methods one after
 * another. Most setup methods read their AppSetting value on that worker, then post the view state
 * and listeners to the UI thread with runOnUiThread. Each listener saves with
 * AppSetting.updateSetting on a fresh thread, and night-mode time and switch changes also
 * reschedule alarms through Model.setupAllAlarms. All these threads share the database field,
 * which onDestroyView closes.
 */
package com.dratadex.soundless.fragment

import android.app.TimePickerDialog
import android.arch.persistence.room.Room
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.ContactCategory
import com.dratadex.soundless.core.Model
import com.dratadex.soundless.database.AppDatabase
import com.dratadex.soundless.database.entity.AppSetting

class SettingsFragment : Fragment() {

    /**
     * Set in onCreateView before the setup thread starts and closed in onDestroyView. Every read
     * and write in this class goes through it with !!.
     */
    private var database: AppDatabase? = null

    /**
     * View references filled in onCreateView. The setup methods and nightModeSwitchListener
     * dereference them with !!.
     */
    private var fromTextView: TextView? = null
    private var toTextView: TextView? = null
    private var nightModeEnabledSwitch: Switch? = null
    private var cancelNotificationsSwitch: Switch? = null
    private var cancelOtherNotificationsSwitch: Switch? = null
    private var volumeSeekBar: SeekBar? = null
    /**
     * Assigned in onCreateView before the worker thread starts, so the setup methods can read
     * these lateinit fields.
     */
    private lateinit var nightModeSection: View
    private lateinit var nightModeDemoVersionSection: View
    private lateinit var nightModeAllowedCategorySpinner: Spinner

    private lateinit var troubleshootingSection: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        val view = inflater.inflate(R.layout.settings_view_layout, container, false)
        database = Room.databaseBuilder(requireContext(), AppDatabase::class.java, MainActivity.DATABASE_NAME).build()


        // Tapping the background area acts like the back button and closes the screen.
        view.findViewById<View>(R.id.settings_background).setOnClickListener { requireActivity().onBackPressed() }


        fromTextView = view.findViewById(R.id.settings_night_mode_from)
        toTextView = view.findViewById(R.id.settings_night_mode_to)
        nightModeEnabledSwitch = view.findViewById(R.id.settings_night_mode_switch)
        volumeSeekBar = view.findViewById(R.id.settings_volume_seek_bar)
        cancelNotificationsSwitch = view.findViewById(R.id.settings_cancel_notifications_switch)
        cancelOtherNotificationsSwitch = view.findViewById(R.id.settings_cancel_other_notifications_switch)
        nightModeAllowedCategorySpinner = view.findViewById(R.id.settings_night_allowed_category_spinner)
        nightModeSection = view.findViewById(R.id.settings_night_mode_section)
        nightModeDemoVersionSection = view.findViewById(R.id.night_mode_demo_version_section)

        troubleshootingSection = view.findViewById(R.id.settings_troubleshooting_section)
        // The cast means this screen expects to be hosted by MainActivity, which shows the
        // troubleshooting screen as a popup.
        troubleshootingSection.setOnClickListener { (activity as MainActivity).runPopupView(TroubleshootingFragment())  }

        // Room rejects queries on the main thread by default, so all the initial reads happen
        // here. The steps run in sequence on one thread, and each one posts its own UI work.
        Thread {
            setupNightModeFromView()
            setupNightModeToView()
            setupNightModeSwitch()
            setupNightModeAllowedCategorySpinner()
            setupVolumeSeekBar()
            setupCancelNotificationsSwitch()
            setupCancelOtherNotificationsSwitch()
        }.start()

        return view
    }

    override fun onDestroyView() {
        // The Room instance built with the view goes with it.
        database?.close()
        super.onDestroyView()
    }

    /**
     * Spinner positions are the stored category value plus one. Position 0 ("nobody") is stored as
     * "-1", and a stored n selects position n + 1.
     */
    private fun setupNightModeAllowedCategorySpinner() {


        // Stored as the string form of an integer. When nothing is saved yet, it defaults to the
        // ordinal of ContactCategory.MostImportant.
        val nightModeAllowedCategoryId =
            AppSetting.getSettingValue(
                database!!.appSettingsDao(),
                AppSetting.NIGHT_MODE_ALLOWED_CATEGORY,
                ContactCategory.MostImportant.ordinal.toString()
            ).toInt()

        val categories = ArrayList<String>()


        // The order of these four entries fixes the position-to-value mapping that onItemSelected
        // and setSelection depend on.
        categories.add(getString(R.string.night_mode_allowed_nobody))
        categories.add(getString(R.string.night_mode_allowed_most_important))
        categories.add(getString(R.string.night_mode_allowed_important))
        categories.add(getString(R.string.night_mode_allowed_all))
        val categorySpinnerAdapter = ArrayAdapter<String>(
            activity,
            R.layout.support_simple_spinner_dropdown_item,
            categories
        )


        requireActivity().runOnUiThread {
            nightModeAllowedCategorySpinner.adapter = categorySpinnerAdapter
            // The listener is attached before setSelection, so the selection made below may reach
            // onItemSelected and write the loaded value back unchanged.
            nightModeAllowedCategorySpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // This reads selectedItemPosition instead of the position argument and stores
                    // it minus one. For example, position 3 ("all") is saved as "2".
                    Thread {
                        AppSetting.updateSetting(
                            database!!.appSettingsDao(),
                            AppSetting.NIGHT_MODE_ALLOWED_CATEGORY,
                            (nightModeAllowedCategorySpinner.selectedItemPosition - 1).toString()
                        )
                    }.start()

                }

            }
            // Adds the same +1 offset that onItemSelected takes off.
            nightModeAllowedCategorySpinner.setSelection(nightModeAllowedCategoryId + 1)
        }


    }

    private fun setupCancelOtherNotificationsSwitch() {

        // The default is "false". toBoolean gives true only for "true" (ignoring case), so any
        // other stored text reads as off.
        val doCancel = AppSetting.getSettingValue(
            database!!.appSettingsDao(),
            AppSetting.DO_CANCEL_OTHER_NOTIFICATIONS_FROM_MESSENGERS,
            false.toString()
        ).toBoolean()

        requireActivity().runOnUiThread {


            // The checked state is set before the listener is attached, so loading the value does
            // not trigger a save.
            cancelOtherNotificationsSwitch!!.isChecked = doCancel
            cancelOtherNotificationsSwitch!!.setOnCheckedChangeListener { _, _ ->
                Thread {
                    AppSetting.updateSetting(
                        database!!.appSettingsDao(),
                        AppSetting.DO_CANCEL_OTHER_NOTIFICATIONS_FROM_MESSENGERS,
                        cancelOtherNotificationsSwitch!!.isChecked.toString()
                    )
                }.start()
            }
        }
    }

    /**
     * Follows the same pattern as setupCancelOtherNotificationsSwitch, but for the setting about
     * notifications from unimportant contacts.
     */
    private fun setupCancelNotificationsSwitch() {

        val doCancel = AppSetting.getSettingValue(
            database!!.appSettingsDao(),
            AppSetting.DO_CANCEL_NOTIFICATIONS_FROM_UNIMPORTANT_CONTACTS,
            false.toString()
        ).toBoolean()

        requireActivity().runOnUiThread {

            cancelNotificationsSwitch!!.isChecked = doCancel
            cancelNotificationsSwitch!!.setOnCheckedChangeListener { _, _ ->
                Thread {
                    AppSetting.updateSetting(
                        database!!.appSettingsDao(),
                        AppSetting.DO_CANCEL_NOTIFICATIONS_FROM_UNIMPORTANT_CONTACTS,
                        cancelNotificationsSwitch!!.isChecked.toString()
                    )
                }.start()
            }
        }
    }

    private fun setupVolumeSeekBar() {
        val audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The volume range comes from the alarm stream. The saved volume runs from 1 to maxVolume,
        // while the seek bar runs from 0 to maxVolume - 1.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)

        // When nothing is saved yet, the default is full alarm volume.
        val volume = AppSetting.getSettingValue(
            database!!.appSettingsDao(),
            AppSetting.RINGTONE_VOLUME,
            maxVolume.toString()
        ).toInt()
        requireActivity().runOnUiThread {
            // Example: if maxVolume is 7, the bar max is 6, a saved 7 shows as progress 6, and
            // progress 0 saves "1". The lowest position therefore never stores 0.
            volumeSeekBar!!.max = maxVolume - 1
            volumeSeekBar!!.progress = volume - 1
            volumeSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // This fires on every progress step, including during a drag, and each step starts
                // its own thread to save. It is attached after the initial progress is set, so
                // loading does not save.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                    Thread {
                        AppSetting.updateSetting(
                            database!!.appSettingsDao(),
                            AppSetting.RINGTONE_VOLUME,
                            (volumeSeekBar!!.progress + 1).toString()
                        )
                    }.start()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })
        }
    }

    private fun setupNightModeSwitch() {

        // Outside the full version, the night-mode controls are hidden and replaced by a section
        // that explains the limitation. No setting is read and no listener is attached in that
        // case.
        if (!(requireActivity() as MainActivity).isVersionFull) {
            requireActivity().runOnUiThread {
                nightModeSection.visibility = View.GONE
                nightModeDemoVersionSection.visibility = View.VISIBLE

                nightModeDemoVersionSection.setOnClickListener {
                    (requireActivity() as MainActivity).runDemoVersionLimitationDescription(
                        R.string.settings_night_mode_demo_limitation_description
                    )
                }
            }
        } else {
            val isNightModeEnabled = AppSetting.getSettingValue(
                database!!.appSettingsDao(),
                AppSetting.IS_NIGHT_MODE_ENABLED,
                false.toString()
            ).toBoolean()

            requireActivity().runOnUiThread {
                nightModeEnabledSwitch!!.isChecked = isNightModeEnabled
                // Each toggle saves IS_NIGHT_MODE_ENABLED twice: once inside
                // nightModeSwitchListener and again on the thread below. That thread then
                // reschedules the alarms with true.
                nightModeEnabledSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
                    nightModeSwitchListener(
                        buttonView,
                        isChecked
                    )
                    Thread {
                        AppSetting.updateSetting(database!!.appSettingsDao(), AppSetting.IS_NIGHT_MODE_ENABLED, isChecked.toString())
                        Model.setupAllAlarms(requireActivity(), true)
                    }.start()
                }
                // Brings the time labels and spinner in line with the loaded state. Because
                // nightModeSwitchListener also saves, this rewrites the current value.
                nightModeSwitchListener(null, isNightModeEnabled)
            }
        }
    }

    /**
     * Runs on a worker thread. The start time is stored as "H:M", for example "23:00" by default.
     */
    fun setupNightModeFromView() {
        val from = AppSetting.getSettingValue(
            database!!.appSettingsDao(),
            AppSetting.NIGHT_MODE_FROM,
            "23:00"
        )
        // Saved times are not zero-padded; 7:05 is saved as "7:5". Splitting still gives 7 and 5,
        // and the label below pads it to "07:05".
        val startHours = from.split(":")[0].toInt()
        val startMinutes = from.split(":")[1].toInt()
        // The system 12/24-hour preference only chooses the picker style. The label is always
        // shown as two-digit 24-hour time.
        val is24Hours = DateFormat.is24HourFormat(requireActivity().applicationContext)


        requireActivity().runOnUiThread {
            val fromText = String.format("%02d:%02d", startHours, startMinutes)
            val contentFrom = SpannableString(fromText)
            // The whole label is underlined so it looks like a tappable link.
            contentFrom.setSpan(UnderlineSpan(), 0, contentFrom.length, 0)

            fromTextView!!.text = contentFrom

            // The picker opens at the time read during this setup call. After a save, the method
            // reruns and attaches a new listener with the updated start time.
            fromTextView!!.setOnClickListener {
                val timePicker = TimePickerDialog(
                    requireActivity(), TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->

                        val from = hourOfDay.toString() + ":" + minute.toString()
                        // Saves, reschedules alarms with false, then calls setupNightModeFromView
                        // again on this worker thread to refresh the label and the picker's start
                        // time.
                        Thread {
                            AppSetting.updateSetting(database!!.appSettingsDao(), AppSetting.NIGHT_MODE_FROM, from)
                            Model.setupAllAlarms(requireActivity(), false)
                            setupNightModeFromView()
                        }.start()


                    }, startHours, startMinutes, is24Hours
                )
                timePicker.show()
            }
        }

    }

    /**
     * Mirrors setupNightModeFromView for the end time, which defaults to "8:00" and is stored
     * unpadded in the same "H:M" form.
     */
    fun setupNightModeToView() {
        val to = AppSetting.getSettingValue(
            database!!.appSettingsDao(),
            AppSetting.NIGHT_MODE_TO,
            "8:00"
        )
        val endHours = to.split(":")[0].toInt()
        val endMinutes = to.split(":")[1].toInt()
        val is24Hours = DateFormat.is24HourFormat(requireActivity().applicationContext)


        requireActivity().runOnUiThread {
            val toText = String.format("%02d:%02d", endHours, endMinutes)
            val contentTo = SpannableString(toText)
            contentTo.setSpan(UnderlineSpan(), 0, contentTo.length, 0)
            toTextView!!.text = contentTo


            toTextView!!.setOnClickListener {

                val timePicker = TimePickerDialog(
                    requireActivity(), TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->

                        val to = hourOfDay.toString() + ":" + minute.toString()
                        // Saves, reschedules alarms, then rereads the value so the label and the
                        // picker's initial time match the new end time.
                        Thread {
                            AppSetting.updateSetting(database!!.appSettingsDao(), AppSetting.NIGHT_MODE_TO, to)
                            Model.setupAllAlarms(requireActivity(), false)
                            setupNightModeToView()
                        }.start()


                    }, endHours, endMinutes, is24Hours
                )
                timePicker.show()
            }
        }

    }

    /**
     * Touches views, so callers must be on the UI thread. It enables or disables the time labels
     * and category spinner and switches their link color. buttonView is not used.
     */
    fun nightModeSwitchListener(buttonView: CompoundButton?, isChecked: Boolean) {
        fromTextView!!.isEnabled = isChecked
        toTextView!!.isEnabled = isChecked
        nightModeAllowedCategorySpinner.isEnabled = isChecked
        if (isChecked) {
            fromTextView!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.linkColor))
            toTextView!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.linkColor))
        } else {
            fromTextView!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.linkColorDisabled))
            toTextView!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.linkColorDisabled))
        }


        // Every call saves the given state, including the initial sync call from
        // setupNightModeSwitch.
        Thread {
            AppSetting.updateSetting(
                database!!.appSettingsDao(),
                AppSetting.IS_NIGHT_MODE_ENABLED,
                isChecked.toString()
            )
        }.start()
    }

}
