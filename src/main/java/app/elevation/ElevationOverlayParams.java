/*
 * Reads the theme's elevation-overlay settings and the display density once at construction, and
 * keeps them in final fields for callers to read.
 */
package app.elevation;

import android.content.Context;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.torroro.batterylogger.R;

public class ElevationOverlayParams {
    public final boolean elevationEnabled;
    public final int elevationColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayParams(Context context) {
        // Each lookup falls back to a default when the theme lacks the attribute: false for the
        // flag and 0 for the colors.
        elevationEnabled = MaterialAttributes.resolveBoolean(
                context,
                R.attr.elevationOverlayEnabled,
                false
        );
        elevationColor = MaterialColors.getColor(
                context,
                R.attr.elevationOverlayColor,
                0
        );
        surfaceColor = MaterialColors.getColor(
                context,
                R.attr.colorSurface,
                0
        );
        // Pixels per density-independent pixel; for example, 2.0 means one dp spans two physical
        // pixels.
        density = context.getResources().getDisplayMetrics().density;
    }
}
