/*
 * Supplies a preference summary that shows the stored log-period label, read straight from shared
 * preferences, or the 3-day label when nothing is stored.
 */
package app.battery;

import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.torroro.batterylogger.R;
import com.torroro.batterylogger.SettingsActivity;

public final class LogPeriodSummaryProvider<T extends Preference> implements Preference.SummaryProvider<Preference> {
    public final SettingsActivity.SettingsFragment settings;
    public final SharedPreferences preferences;

    @Override
    public CharSequence provideSummary(Preference preference) {
        // The preference argument is not used. requireContext throws IllegalStateException if the
        // fragment is not attached.
        return preferences.getString("pref_key_log_period", settings.requireContext().getString(R.string.log_period_3_days));
    }

    public LogPeriodSummaryProvider(SettingsActivity.SettingsFragment settings, SharedPreferences preferences) {
        this.settings = settings;
        this.preferences = preferences;
    }
}
