// Stand-in for AChartEngine (not served): how one series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int mColor;
    private boolean mFillPoints;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    /** Points are always drawn as circles here. */
    public void setPointStyle(PointStyle style) {
    }

    /** Values are never written beside the points here. */
    public void setDisplayChartValues(boolean display) {
    }

    /**
     * Ignored here; AChartEngine keeps displayed values at least this distance apart.
     */
    public void setDisplayChartValuesDistance(int distance) {
    }
}
