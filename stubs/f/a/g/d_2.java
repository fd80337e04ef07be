// Stand-in for the chart library that LogGraphFragment calls as f.a.*; no registry serves it.
package f.a.g;

/**
 * The renderer of one series: b its colour, g its point style, e whether points are filled, i the
 * line width.
 */
public class d_2 {
    public int b;
    public f.a.e.d_2 g;
    public boolean e;
    public float i = 1;
}
