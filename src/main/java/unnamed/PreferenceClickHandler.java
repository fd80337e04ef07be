package unnamed;

import android.content.Intent;

import androidx.preference.Preference;

import com.torroro.batterylogger.OsslActivity;
import com.torroro.batterylogger.SettingsActivity;

// Used as a callback for multiple purposes
public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    /**
     * Modes 0 and 1 both cast target to SettingsFragment.
     */
    public final int mode;
    public final Object target;

    public PreferenceClickHandler(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        switch (this.mode) {
            case 0: {
                final SettingsActivity.SettingsFragment id = (SettingsActivity.SettingsFragment) target;
                final SettingsActivity pa = (SettingsActivity) id.getActivity();
                // The fragment may be detached, leaving no activity.
                if (pa != null) {
                    SettingsActivity.showClearLogDialog(pa);
                }
                break;
            }
            case 1: {
                // Open source licenses
                final SettingsActivity.SettingsFragment id = (SettingsActivity.SettingsFragment) target;
                final Intent osslIntent = new Intent(id.getContext(), OsslActivity.class);
                id.startActivityForResult(osslIntent, 0);
                break;
            }
            default:
                // Any mode other than 0 or 1 throws a NullPointerException, because throwing null
                // does so.
                throw null;
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }
}
