// Stand-in for the chart library that LogGraphFragment calls as f.a.*; no registry serves it.
package f.a.f;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A titled time series.
 */
public class c_2 {
    public final String title;
    public final List<Date> times = new ArrayList<>();
    public final List<Double> values = new ArrayList<>();

    public c_2(String title) {
        this.title = title;
    }

    public void a(Date time, double value) {
        times.add(time);
        values.add(value);
    }
}
