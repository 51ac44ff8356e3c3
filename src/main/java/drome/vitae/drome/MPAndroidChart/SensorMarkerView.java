/*
 * Draws the popup that MPAndroidChart shows over a highlighted point of a CombinedChart.
 * refreshContent writes the point's y value, unit and date into tvContent. draw places the marker
 * above the point and clamps it horizontally to the chart's width. X values are seconds relative
 * to timestamp_referencia.
 */
package drome.vitae.drome.MPAndroidChart;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import drome.vitae.drome.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SensorMarkerView extends MarkerView {

    private float timestamp_referencia;
    private String unidade_grandeza_sensor;
    /**
     * Field initializers run after the MarkerView constructor has inflated layoutResource, so that
     * layout must contain R.id.tvContent.
     */
    private TextView tvContent = (TextView) findViewById(R.id.tvContent);
    private MPPointF mOffset;
    CombinedChart combinedChart;

    public SensorMarkerView(CombinedChart combinedChart, Context context, int layoutResource,String unidade_grandeza_sensor, float timestamp_referencia) {
        super(context, layoutResource);

        this.unidade_grandeza_sensor=unidade_grandeza_sensor;
        this.timestamp_referencia=timestamp_referencia;
        this.combinedChart=combinedChart;
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {


        // Both parts are truncated to whole seconds before they are added. For example, a
        // reference of 1000.0 and an x of 60.9 give 1060 s, which becomes 1,060,000 ms below.
        long timestamp_corrigido = (long) timestamp_referencia + (long) e.getX();

        Locale BRAZIL = new Locale("pt", "BR");
        // select a date format
        DateFormat mDataFormat = new SimpleDateFormat("dd/MM HH:mm", BRAZIL);
        Date mDate = new Date();

        mDate.setTime(timestamp_corrigido*1000);


        tvContent.setText(e.getY()+unidade_grandeza_sensor+" em "+mDataFormat.format(mDate)+"h");
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Computed once, from the marker's size at the first call, and reused afterwards.
        if (mOffset == null) {
            // center the marker horizontally, above the point
            mOffset = new MPPointF(-(getWidth() / 2), -getHeight()-10);
        }

        return mOffset;
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        float offsetX = getOffset().getX();
        int deslocamentoY = 60;
        // The marker is lifted a fixed 60 px above the point. The Y part of getOffset is not
        // applied here.
        posY = posY - deslocamentoY;

        float width = getWidth();
        // Without a chart, the right-hand limit is 0.
        int larguraGrafico = combinedChart != null ? combinedChart.getWidth() : 0;
        // keep the marker inside the chart width
        if(posX + offsetX < 0) {
            // The left edge would fall below 0. For example, posX 10 with offsetX -50 gives -40,
            // so offsetX becomes -10 and the marker starts at x 0.
            offsetX = -posX;
        } else if(posX + width + offsetX > larguraGrafico) {
            // The right edge would pass the chart, so the marker shifts left until it ends exactly
            // at larguraGrafico.
            offsetX = larguraGrafico - posX - width;
        }

        float translateX = posX + offsetX;

        canvas.translate(translateX, posY);
        draw(canvas);
        // Undoes the translation so that later drawing on the shared canvas is not shifted.
        canvas.translate(-translateX, -posY);
    }
}
