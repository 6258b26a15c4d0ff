// Stand-in for AChartEngine's XYMultipleSeriesRenderer: background, margins, axis ranges and the
// per-series renderers of a line chart. An axis limit that was never set reads as
// -Double.MAX_VALUE (max) or Double.MAX_VALUE (min), so the chart takes it from the data.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

public class XYMultipleSeriesRenderer
{
    private int backgroundColor = Color.BLACK;
    private int[] margins = new int[] {20, 30, 10, 20};
    private boolean showAxes = true;
    private boolean showLabels = true;
    private boolean showLegend = true;
    private boolean showGrid;
    private boolean showCustomTextGrid;
    private double xAxisMin = Double.MAX_VALUE;
    private double xAxisMax = -Double.MAX_VALUE;
    private double yAxisMin = Double.MAX_VALUE;
    private double yAxisMax = -Double.MAX_VALUE;
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

    public void setBackgroundColor(int color)
    {
        this.backgroundColor = color;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setMargins(int[] margins)
    {
        this.margins = margins;
    }

    public int[] getMargins()
    {
        return margins;
    }

    /**
     * These show flags are stored but never read back in this stub, unlike AChartEngine, which
     * exposes them through isShowAxes, isShowLabels and isShowLegend.
     */
    public void setShowAxes(boolean show)
    {
        this.showAxes = show;
    }

    public void setShowLabels(boolean show)
    {
        this.showLabels = show;
    }

    public void setShowLegend(boolean show)
    {
        this.showLegend = show;
    }

    public void setShowGrid(boolean show)
    {
        this.showGrid = show;
    }

    public void setShowCustomTextGrid(boolean show)
    {
        this.showCustomTextGrid = show;
    }

    /**
     * With no setter in this stub, this always returns Double.MAX_VALUE, unlike AChartEngine,
     * where setXAxisMin can fix it.
     */
    public double getXAxisMin()
    {
        return xAxisMin;
    }

    public double getXAxisMax()
    {
        return xAxisMax;
    }

    public void setXAxisMax(double max)
    {
        this.xAxisMax = max;
    }

    public double getYAxisMin()
    {
        return yAxisMin;
    }

    public void setYAxisMin(double min)
    {
        this.yAxisMin = min;
    }

    public double getYAxisMax()
    {
        return yAxisMax;
    }

    public void setYAxisMax(double max)
    {
        this.yAxisMax = max;
    }

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer)
    {
        renderers.add(index, renderer);
    }

    public int getSeriesRendererCount()
    {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index)
    {
        return renderers.get(index);
    }
}
