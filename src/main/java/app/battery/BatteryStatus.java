/*
 * Holds one battery snapshot as raw integer fields and turns it into localized display text.
 * getHealthSummary formats temperature, voltage and a health label. getStatusSummary picks a
 * charge-state label, then appends either the plug source or the detail string. Callers fill the
 * public fields; both methods only read them, and each needs a non-null Context to load string
 * resources.
 */
package app.battery;

import android.content.Context;
import android.os.BatteryManager;

import com.torroro.batterylogger.R;

import app.util.NullCheckKt;

public final class BatteryStatus {
    public int level;
    /**
     * Neither summary method reads this field.
     */
    public int screen;
    public int status;
    public int health;
    public int plugType;
    /**
     * Held in thousandths of a volt: getHealthSummary divides it by 1000 before formatting.
     */
    public int voltage;
    /**
     * Held in tenths of a degree: getHealthSummary divides it by 10 before formatting.
     */
    public int temperature;
    /**
     * Starts empty so that the discharging suffix prints "()" rather than "(null)", because
     * StringBuilder appends a null String as the text null.
     */
    public String detail = "";

    public final String getHealthSummary(Context context) {
        // checkParameterNotNull reads the caller's stack frame and always throws
        // IllegalArgumentException naming this method and the context parameter.
        if (context == null) {
            NullCheckKt.checkParameterNotNull("context");
            throw null;
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder temperatureText = new StringBuilder();
        // For example, 325 becomes "32.5". String.format uses the default locale, so some locales
        // print a comma as the decimal separator.
        String temperatureValue = String.format("%.1f", ((float) this.temperature) / 10);
        NullCheckKt.checkNotNull(temperatureValue, "java.lang.String.format(format, *args)");
        temperatureText.append(temperatureValue);
        temperatureText.append("℃");
        sb.append(temperatureText.toString());
        sb.append(" ");
        StringBuilder voltageText = new StringBuilder();
        // Three decimals keep every millivolt, so 4123 becomes "4.123".
        String voltageValue = String.format("%.3f", ((float) this.voltage) / 1000);
        NullCheckKt.checkNotNull(voltageValue, "java.lang.String.format(format, *args)");
        voltageText.append(voltageValue);
        voltageText.append("\uff36");
        sb.append(voltageText.toString());
        sb.append(" ");
        // A health code that none of the cases lists appends nothing, so the result then ends with
        // the space that follows the voltage.
        switch (this.health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                String goodText = context.getString(R.string.health_good);
                NullCheckKt.checkNotNull(goodText, "context.getString(R.string.health_good)");
                sb.append(goodText);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                String overheatText = context.getString(R.string.health_overheat);
                NullCheckKt.checkNotNull(overheatText, "context.getString(R.string.health_overheat)");
                sb.append(overheatText);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                String deadText = context.getString(R.string.health_dead);
                NullCheckKt.checkNotNull(deadText, "context.getString(R.string.health_dead)");
                sb.append(deadText);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                String overVoltageText = context.getString(R.string.health_over_voltage);
                NullCheckKt.checkNotNull(overVoltageText, "context.getString(R.string.health_over_voltage)");
                sb.append(overVoltageText);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                String failureText = context.getString(R.string.health_unspecified_failure);
                NullCheckKt.checkNotNull(failureText, "context.getString(R.stri…alth_unspecified_failure)");
                sb.append(failureText);
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                String coldText = context.getString(R.string.health_cold);
                NullCheckKt.checkNotNull(coldText, "context.getString(R.string.health_cold)");
                sb.append(coldText);
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                String unknownText = context.getString(R.string.health_unknown);
                NullCheckKt.checkNotNull(unknownText, "context.getString(R.string.health_unknown)");
                sb.append(unknownText);
                break;
        }
        return sb.toString();
    }

    public final String getStatusSummary(Context context) {
        String text;
        if (context == null) {
            NullCheckKt.checkParameterNotNull("context");
            throw null;
        }
        int statusCode = this.status;
        // Maps the five known status codes to their labels; any other code leaves text as an empty
        // string.
        if (statusCode == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            String unknownText = context.getString(R.string.status_unknown);
            NullCheckKt.checkNotNull(unknownText, "context.getString(R.string.status_unknown)");
            text = unknownText;
        } else if (statusCode != BatteryManager.BATTERY_STATUS_CHARGING) {
            if (statusCode == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                String dischargingText = context.getString(R.string.status_discharging);
                NullCheckKt.checkNotNull(dischargingText, "context.getString(R.string.status_discharging)");
                text = dischargingText;
            } else if (statusCode != BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                if (statusCode != BatteryManager.BATTERY_STATUS_FULL) {
                    text = "";
                } else {
                    String fullText = context.getString(R.string.status_full);
                    NullCheckKt.checkNotNull(fullText, "context.getString(R.string.status_full)");
                    text = fullText;
                }
            } else {
                String notChargingText = context.getString(R.string.status_not_charging);
                NullCheckKt.checkNotNull(notChargingText, "context.getString(R.string.status_not_charging)");
                text = notChargingText;
            }
        } else {
            String chargingText = context.getString(R.string.status_charging);
            NullCheckKt.checkNotNull(chargingText, "context.getString(R.string.status_charging)");
            text = chargingText;
        }
        // The second pass picks a suffix. Charging and full get the plug source appended directly
        // with no separator. Discharging and not-charging get the detail in parentheses. Every
        // other status, unknown included, gets no suffix.
        int statusForSuffix = this.status;
        if (statusForSuffix == BatteryManager.BATTERY_STATUS_CHARGING || statusForSuffix == BatteryManager.BATTERY_STATUS_FULL) {
            StringBuilder sb = new StringBuilder();
            sb.append(text);
            int plug = this.plugType;
            String pluggedText = "";
            // Any plug type other than AC, USB or wireless appends an empty string. For example,
            // charging with USB gives the charging label immediately followed by the USB label.
            if (plug == BatteryManager.BATTERY_PLUGGED_AC) {
                pluggedText = context.getString(R.string.plugged_ac);
                NullCheckKt.checkNotNull(pluggedText, "context.getString(R.string.plugged_ac)");
            } else if (plug == BatteryManager.BATTERY_PLUGGED_USB) {
                pluggedText = context.getString(R.string.plugged_usb);
                NullCheckKt.checkNotNull(pluggedText, "context.getString(R.string.plugged_usb)");
            } else if (plug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                pluggedText = context.getString(R.string.plugged_wireless);
                NullCheckKt.checkNotNull(pluggedText, "context.getString(R.string.plugged_wireless)");
            }
            sb.append(pluggedText);
            text = sb.toString();
        } else if (statusForSuffix == BatteryManager.BATTERY_STATUS_DISCHARGING || statusForSuffix == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            StringBuilder detailBuilder = new StringBuilder();
            detailBuilder.append(text);
            // For example, discharging with an empty detail gives the discharging label followed
            // by "()".
            detailBuilder.append("(");
            detailBuilder.append(this.detail);
            detailBuilder.append(")");
            text = detailBuilder.toString();
        }
        return text;
    }
}
