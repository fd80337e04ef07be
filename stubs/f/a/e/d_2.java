// Stand-in for the chart library that LogGraphFragment calls as f.a.*; no registry serves it.
package f.a.e;

/**
 * The style of a series' points.
 */
public enum d_2 {
    CIRCLE
}
