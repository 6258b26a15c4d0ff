// Stand-in for AChartEngine's XYSeriesRenderer: the line colour of one series.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer
{
    private int color = Color.BLUE;
    private boolean displayChartValues;

    public void setColor(int color)
    {
        this.color = color;
    }

    public int getColor()
    {
        return color;
    }

    /**
     * Stored but unread here, unlike AChartEngine's isDisplayChartValues.
     */
    public void setDisplayChartValues(boolean display)
    {
        this.displayChartValues = display;
    }
}
