/*
 * Turns the stored log-period preference into a cutoff instant, which is the current time minus
 * 30, 15, 7 or 3 days, returned in epoch milliseconds.
 */
package app.battery;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torroro.batterylogger.R;

import java.util.Calendar;

import app.util.NullCheckKt;

public final class LogPeriodCalculator {
    public final long getLogCutoffMillis(Context context) {
        if (context == null) {
            NullCheckKt.checkParameterNotNull("context");
            throw null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        NullCheckKt.checkNotNull(prefs, "PreferenceManager\n      …haredPreferences(context)");
        // The preference stores the label text itself, so the checks below compare it against the
        // same string resources. A missing key yields the 3-day label.
        String period = prefs.getString("pref_key_log_period", context.getString(R.string.log_period_3_days));
        Calendar cal = Calendar.getInstance();
        // A value matching none of the 30, 15 or 7-day labels falls back to 3 days. For example,
        // the 7-day label moves now back seven calendar days, and Calendar carries the change
        // across month boundaries.
        cal.add(Calendar.DATE, NullCheckKt.areEqual(period, context.getString(R.string.log_period_30_days)) ? -30 : (NullCheckKt.areEqual(period, context.getString(R.string.log_period_15_days)) ? -15 : (NullCheckKt.areEqual(period, context.getString(R.string.log_period_7_days)) ? -7 : -3)));
        NullCheckKt.checkNotNull(cal, "cal");
        return cal.getTimeInMillis();
    }
}
