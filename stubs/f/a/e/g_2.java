// Stand-in for the chart library that LogGraphFragment calls as f.a.*; no registry serves it.
package f.a.e;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Map;

import f.a.f.c_2;
import f.a.g.d_2;

/**
 * A time chart: each series is a line in its renderer's colour and width, scaled to the axis
 * ranges inside the margins (top, left, bottom, right); a Double.MAX_VALUE point breaks the line.
 */
public class g_2 {
    /** The time format; held only. */
    public String l;
    public final f.a.f.d_2 dataset;
    public final f.a.g.c_2 renderer;

    public g_2(f.a.f.d_2 dataset, f.a.g.c_2 renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void draw(Canvas canvas, int width, int height) {
        int[] margins = renderer.A;
        float left = margins[1];
        float top = margins[0];
        float right = width - margins[3];
        float bottom = height - margins[2];
        double xMin = renderer.xMin[0];
        double xSpan = renderer.xMax[0] - xMin;
        double yMin = renderer.yMin[0];
        double ySpan = renderer.yMax[0] - yMin;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < dataset.series.size(); s++) {
            c_2 series = dataset.series.get(s);
            d_2 seriesRenderer = renderer.x.get(s);
            paint.setColor(seriesRenderer.b);
            paint.setStrokeWidth(seriesRenderer.i);
            float lastX = 0;
            float lastY = 0;
            boolean hasLast = false;
            for (int p = 0; p < series.values.size(); p++) {
                double value = series.values.get(p);
                if (value == Double.MAX_VALUE) {
                    hasLast = false;
                    continue;
                }
                float px = (float) (left + (series.times.get(p).getTime() - xMin) / xSpan * (right - left));
                float py = (float) (bottom - (value - yMin) / ySpan * (bottom - top));
                if (hasLast) {
                    canvas.drawLine(lastX, lastY, px, py, paint);
                }
                lastX = px;
                lastY = py;
                hasLast = true;
            }
        }
        canvas.restore();

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.xLabels.entrySet()) {
            float px = (float) (left + (label.getKey() - xMin) / xSpan * (right - left));
            canvas.drawText(label.getValue(), px, bottom + text.getTextSize(), text);
        }
    }
}
