// Stand-in for the chart library that LogGraphFragment calls as f.a.*; no registry serves it.
package f.a.g;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The renderer of all series: the axis ranges of scale 0, the x labels, the margins A (top, left,
 * bottom, right) and the series renderers x are drawn; the other fields are only held.
 */
public class c_2 {
    public String b;
    public float c;
    public String J;
    public String[] K = {""};
    public float L;
    public float q;
    public float e0;
    public boolean X;
    public boolean Y;
    public boolean V;
    public boolean W;
    public Paint.Align h0;
    public Paint.Align[] i0 = {Paint.Align.CENTER};
    public int j;
    public int i;
    public int n;
    public int Q;
    public boolean v;
    public boolean w;
    public boolean g;
    public int f_4;
    public int R;
    public float o;
    public boolean s;
    public boolean t;
    public int[] f0 = {0};
    public int[] A = {20, 30, 10, 20};
    public double[] a0;
    public final List<d_2> x = new ArrayList<>();
    public final double[] xMin = {0};
    public final double[] xMax = {1};
    public final double[] yMin = {0};
    public final double[] yMax = {1};
    public final Map<Double, String> xLabels = new TreeMap<>();

    public void a(double max, int scale) {
        xMax[scale] = max;
    }

    public void b(double min, int scale) {
        xMin[scale] = min;
    }

    public void c(double max, int scale) {
        yMax[scale] = max;
    }

    public void d(double min, int scale) {
        yMin[scale] = min;
    }

    public void a(double at, String text) {
        xLabels.put(at, text);
    }

    public int a() {
        return x.size();
    }
}
