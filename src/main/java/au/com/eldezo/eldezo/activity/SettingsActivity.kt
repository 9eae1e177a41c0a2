/*
 * Binds each control to one preference, and every change is written at once, with no save step.
 * Switches store "1" when on and null when off; the radio group stores a quality label.
 */
package au.com.eldezo.eldezo.activity

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.utils.PreferencesHelper

/**
 * The settings are kept as strings: any value turns high-quality streaming or Wi-Fi-only
 * downloads on, and the video download quality is "720 P" or "480 P".
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        bindSwitch(R.id.settingsStreamHighQualitySwitch, "keyStreamHighQuality")
        bindSwitch(R.id.settingsDownloadOverWifiSwitch, "keyDownloadOverWifi")

        val quality = findViewById<RadioGroup>(R.id.settingsVideoQualityRadioGroup)
        // Any stored value other than "480 P", including none, shows 720 as checked.
        quality.check(if (PreferencesHelper().getString("keyVideoDownloadQuality") == "480 P") R.id.settingsVideo480RadioButton else R.id.settingsVideo720RadioButton)
        quality.setOnCheckedChangeListener { _, checkedId ->
            PreferencesHelper().putString("keyVideoDownloadQuality", if (checkedId == R.id.settingsVideo480RadioButton) "480 P" else "720 P")
        }
    }

    private fun bindSwitch(id: Int, key: String) {
        val switch = findViewById<CompoundButton>(id)
        // Any stored string counts as on; unchecking writes null, which turns the switch off on
        // the next visit.
        switch.isChecked = PreferencesHelper().getString(key) != null
        switch.setOnCheckedChangeListener { _, checked -> PreferencesHelper().putString(key, if (checked) "1" else null) }
    }
}
