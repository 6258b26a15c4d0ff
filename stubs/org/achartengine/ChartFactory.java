// Stand-in for AChartEngine's ChartFactory: builds the smoothed line chart view.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory
{
    public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, float smoothness)
    {
        // Unlike AChartEngine, nothing checks that series counts match.
        return new GraphicalView(context, dataset, renderer, smoothness);
    }
}
