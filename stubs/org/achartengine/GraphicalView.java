// Stand-in for AChartEngine (not served): a view that draws a line chart of its dataset.
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends android.view.View {
    private static final int GRID_LINES = 5;
    private static final float MARGIN = 20;
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    /** Redraws the chart; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    /** The chart as drawn at the view's size, or null while the view has no size. */
    public Bitmap toBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * This stub draws only the title, a grid and the points joined by lines, scaling each series
     * to its own y range. AChartEngine's chart also draws axes, labels and a legend from the
     * renderer's settings.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        float titleSize = mRenderer.getChartTitleTextSize();
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(titleSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mRenderer.getChartTitle(), getWidth() / 2f, titleSize, mPaint);

        float left = MARGIN, top = titleSize + MARGIN;
        float right = getWidth() - MARGIN, bottom = getHeight() - MARGIN;
        mPaint.setColor(Color.GRAY);
        for (int i = 0; i <= GRID_LINES; i++) {
            if (mRenderer.isShowGridX()) {
                float y = top + (bottom - top) * i / GRID_LINES;
                canvas.drawLine(left, y, right, y, mPaint);
            }
            if (mRenderer.isShowGridY()) {
                float x = left + (right - left) * i / GRID_LINES;
                canvas.drawLine(x, top, x, bottom, mPaint);
            }
        }

        double minX = mRenderer.getXAxisMin(), maxX = mRenderer.getXAxisMax();
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer renderer = mRenderer.getSeriesRendererAt(s);
            int count = series.getItemCount();
            double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
            double rangeY = maxY > minY ? maxY - minY : 1;
            mPaint.setColor(renderer.getColor());
            mPaint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < count; i++) {
                float x = (float) (left + (right - left) * (series.getX(i) - minX) / (maxX - minX));
                float y = (float) (bottom - (bottom - top) * (series.getY(i) - minY) / rangeY);
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, mPaint);
                }
                canvas.drawCircle(x, y, 3, mPaint);
                lastX = x;
                lastY = y;
            }
        }
    }
}
