// Stand-in for the chart library that LogGraphFragment calls as f.a.*; no registry serves it.
package f.a;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import f.a.e.g_2;

/**
 * The view that shows a chart.
 */
public class a extends View {
    public final g_2 chart;

    public a(Context context, g_2 chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, getWidth(), getHeight());
    }
}
