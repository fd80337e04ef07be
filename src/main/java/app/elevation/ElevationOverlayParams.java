package app.elevation;

import android.content.Context;

import c.b.k.t;

import app.Attrs;

/**
 * Theme values are read once at construction. If an attribute is missing, the defaults are false
 * for enabled and 0 for both colors.
 */
public class ElevationOverlayParams {
    public final boolean elevationEnabled;
    public final int elevationColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayParams(Context context) {
        elevationEnabled = t.a(
                context,
                Attrs.elevationOverlayEnabled,
                false
        );
        elevationColor = t.b(
                context,
                Attrs.elevationOverlayColor,
                0
        );
        surfaceColor = t.b(
                context,
                Attrs.colorSurface,
                0
        );
        // Display scale factor from the resources' display metrics.
        density = context.getResources().getDisplayMetrics().density;
    }
}
