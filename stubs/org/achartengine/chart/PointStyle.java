// Stand-in for AChartEngine (not served): the point style of a series.
package org.achartengine.chart;

/**
 * Only CIRCLE exists here; AChartEngine's enum also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
 */
public enum PointStyle {
    CIRCLE
}
