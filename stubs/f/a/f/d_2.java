// Stand-in for the chart library that LogGraphFragment calls as f.a.*; no registry serves it.
package f.a.f;

import java.util.ArrayList;
import java.util.List;

/**
 * The dataset: the series of a chart.
 */
public class d_2 {
    public final List<c_2> series = new ArrayList<>();

    public void a(c_2 s) {
        series.add(s);
    }

    public int b() {
        return series.size();
    }
}
