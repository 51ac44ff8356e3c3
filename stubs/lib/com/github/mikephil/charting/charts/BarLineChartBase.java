// Stand-in for MPAndroidChart 3.0.x: the common part of the app's charts. It is a plain View that
// keeps the data, axes, legend and settings it is given; tests read the data back with getData().
// onDraw shows the no-data text while there is no data, and otherwise only draws every entry as a
// dot, scaled to the view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    private T data;
    private XAxis xAxis = new XAxis();
    private YAxis axisLeft = new YAxis();
    private YAxis axisRight = new YAxis();
    private Legend legend = new Legend();
    private String description;
    /**
     * The default no-data text is empty here, whereas the library shows "No chart data available."
     * until setNoDataText is called.
     */
    private String noDataText = "";
    /**
     * Pinch zoom, touch, drag, deceleration, scale, grid background and highlight settings are
     * only stored by this stub. Unlike the library, they change neither drawing nor touch
     * handling.
     */
    private boolean pinchZoom;
    private boolean touchEnabled = true;
    private float dragDecelerationFrictionCoef;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground = true;
    private boolean highlightPerDragEnabled = true;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        this.data = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
        invalidate();
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setDragDecelerationFrictionCoef(float dragDecelerationFrictionCoef) {
        this.dragDecelerationFrictionCoef = dragDecelerationFrictionCoef;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setHighlightPerDragEnabled(boolean highlightPerDragEnabled) {
        this.highlightPerDragEnabled = highlightPerDragEnabled;
    }

    // No animation here: the chart is simply drawn again.
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.BLACK);
        if (data == null) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(12 * getResources().getDisplayMetrics().density);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                xMin = Math.min(xMin, set.getEntryForIndex(i).getX());
                xMax = Math.max(xMax, set.getEntryForIndex(i).getX());
            }
        }
        if (xMin > xMax) {
            return;
        }
        float yMin = data.getYMin();
        float yMax = data.getYMax();
        float xRange = xMax > xMin ? xMax - xMin : 1f;
        float yRange = yMax > yMin ? yMax - yMin : 1f;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = 2 * getResources().getDisplayMetrics().density;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = getPaddingLeft() + (e.getX() - xMin) / xRange * width;
                float py = getPaddingTop() + height - (e.getY() - yMin) / yRange * height;
                canvas.drawCircle(px, py, radius, paint);
            }
        }
    }
}
