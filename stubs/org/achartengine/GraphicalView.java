// Stand-in for AChartEngine's GraphicalView: a View that draws each series of the dataset as a
// smoothed line in its renderer's colour over the renderer's background colour.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View
{
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final float smoothness;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            float smoothness)
    {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.smoothness = smoothness;
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is fixed at 3 here, and each series renderer's own line width is
        // ignored.
        paint.setStrokeWidth(3f);
    }

    public void repaint()
    {
        // invalidate() is called directly, so this must run on the UI thread, whereas
        // AChartEngine's repaint posts it through a Handler.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(renderer.getBackgroundColor());
        int[] m = renderer.getMargins();
        float left = m[1];
        float top = m[0];
        float width = getWidth() - m[1] - m[3];
        float height = getHeight() - m[0] - m[2];
        if (width <= 0 || height <= 0) {
            return;
        }

        double minX = renderer.getXAxisMin();
        double maxX = renderer.getXAxisMax();
        double minY = renderer.getYAxisMin();
        double maxY = renderer.getYAxisMax();
        double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
        double dataMinY = Double.MAX_VALUE, dataMaxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                dataMinX = Math.min(dataMinX, series.getX(i));
                dataMaxX = Math.max(dataMaxX, series.getX(i));
                dataMinY = Math.min(dataMinY, series.getY(i));
                dataMaxY = Math.max(dataMaxY, series.getY(i));
            }
        }
        if (minX == Double.MAX_VALUE) minX = dataMinX;
        if (maxX == -Double.MAX_VALUE) maxX = dataMaxX;
        if (minY == Double.MAX_VALUE) minY = dataMinY;
        if (maxY == -Double.MAX_VALUE) maxY = dataMaxY;
        if (minX == Double.MAX_VALUE || maxX == -Double.MAX_VALUE) {
            return;
        }
        double spanX = maxX > minX ? maxX - minX : 1;
        double spanY = maxY > minY ? maxY - minY : 1;

        // Only these curves are drawn: no axes, labels, grid or legend, which AChartEngine's line
        // chart also renders.
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            int n = series.getItemCount();
            if (n == 0) {
                continue;
            }
            float[] px = new float[n];
            float[] py = new float[n];
            for (int i = 0; i < n; i++) {
                px[i] = left + (float) ((series.getX(i) - minX) / spanX * width);
                py[i] = top + height - (float) ((series.getY(i) - minY) / spanY * height);
            }
            Path path = new Path();
            path.moveTo(px[0], py[0]);
            for (int i = 0; i < n - 1; i++) {
                int prev = Math.max(i - 1, 0);
                int next = Math.min(i + 2, n - 1);
                float c1x = px[i] + smoothness * (px[i + 1] - px[prev]);
                float c1y = py[i] + smoothness * (py[i + 1] - py[prev]);
                float c2x = px[i + 1] - smoothness * (px[next] - px[i]);
                float c2y = py[i + 1] - smoothness * (py[next] - py[i]);
                path.cubicTo(c1x, c1y, c2x, c2y, px[i + 1], py[i + 1]);
            }
            paint.setColor(s < renderer.getSeriesRendererCount()
                    ? renderer.getSeriesRendererAt(s).getColor() : Color.WHITE);
            canvas.drawPath(path, paint);
        }
    }
}
