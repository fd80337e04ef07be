package app.battery;

import android.content.Context;

import c.j.d.r;
import c.j.d.w;

import app.util.NullCheckKt;

public final class TabPagerAdapter extends w {
    public final Context context;

    public TabPagerAdapter(r fm, Context context) {
        // super must come first, so a null argument reaches the base constructor before these
        // checks run.
        super(fm, 1);
        if (fm == null) {
            NullCheckKt.checkParameterNotNull("fm");
            throw null;
        }
        if (context == null) {
            NullCheckKt.checkParameterNotNull("context");
            throw null;
        }
        this.context = context;
    }
}
