/*
 * Routes a preference click to one of two actions picked by the mode fixed at construction,
 * reaching the host activity or context through the target fragment.
 */
package com.torroro.batterylogger;

import android.content.Intent;

import androidx.preference.Preference;

// Used as a callback for multiple purposes
public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    /**
     * Mode 0 asks to clear the log, mode 1 opens the licences.
     */
    public final int mode;
    public final SettingsActivity.SettingsFragment target;

    public PreferenceClickHandler(final int mode, final SettingsActivity.SettingsFragment target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        switch (this.mode) {
            case 0: {
                // getActivity returns null while the fragment is detached, so the dialog is
                // skipped then.
                final SettingsActivity activity = (SettingsActivity) target.getActivity();
                if (activity != null) {
                    SettingsActivity.showClearLogDialog(activity);
                }
                break;
            }
            case 1: {
                // Open source licenses
                final Intent osslIntent = new Intent(target.getContext(), OsslActivity.class);
                target.startActivityForResult(osslIntent, 0);
                break;
            }
            default:
                // Throwing null raises a NullPointerException for any mode other than 0 or 1.
                throw null;
        }
        // Returning false reports the click as not handled to the preference framework.
        return false;
    }
}
