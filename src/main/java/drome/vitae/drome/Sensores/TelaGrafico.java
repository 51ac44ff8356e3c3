/*
 * Shows a sensor's recorded readings as a line chart in landscape, with alarm events as coloured
 * dots and alarm thresholds as horizontal limit lines. onCreateView parses the JSON strings from
 * the fragment arguments into chart entries whose x is a shifted offset in seconds from the first
 * record, then hands them to carregaGrafico. carregaGrafico builds the combined chart, widens the
 * y axis to fit the thresholds and sets up the marker, axes and touch. timestamp_referencia is
 * shared state set while parsing and read by the marker and the x-axis formatter, so parsing must
 * come first. onDetach undoes the orientation and action-bar changes.
 */
package drome.vitae.drome.Sensores;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.EntryXComparator;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.MPAndroidChart.HourAxisValueFormatter;
import drome.vitae.drome.MPAndroidChart.SensorMarkerView;
import drome.vitae.drome.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelaGrafico extends Fragment {

    View rootView;
    Sensor sensor_obj;
    Sensores_library sensores_library;
    AndroidSystemUtil androidSystemUtil;
    private ArrayList<Float>  alarmes_array;
    String unidade_gradeza_sensor;
    private float timestamp_referencia;
    private CombinedChart cChart;
    String alarmes_sensor_string_json;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.tela_grafico, container, false);
        // Registers this fragment for the options menu, so onOptionsItemSelected is called for it.
        setHasOptionsMenu(true);

        //Força a orientation para horizontal
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();


        // Inicialização da biblioteca do sistema
        androidSystemUtil = new AndroidSystemUtil();
        sensores_library = new Sensores_library(getActivity());

        alarmes_array = new ArrayList<>();
        sensor_obj = new Sensor();

        // Receiver para os sensores
        Bundle sensorBundle = this.getArguments();

        // Grafico
        cChart = (CombinedChart) rootView.findViewById(R.id.chart_dados_sensor);
        String registros_sensor = sensorBundle.getString("registros_sensor");
        String unidade_sensor = sensorBundle.getString("unidade_sensor");
        // Kept in a field because carregaGrafico parses it later, while the other strings are
        // parsed right here in onCreateView.
        alarmes_sensor_string_json = sensorBundle.getString("alarmes_sensor");
        String dados_alarmes = sensorBundle.getString("dados_alarmes");

        // Variaveis que ficaram com os registros.
        ArrayList<Entry> result = null;
        // A JSONException stops parsing where it occurs: the stack trace is printed,
        // carregaGrafico is not reached and the view is still returned with an empty chart.
        try {
            final JSONArray registros_array = new JSONArray(registros_sensor);
            result = new ArrayList<>();

            for (int i = 0; i < registros_array.length(); i++) {
                final JSONObject registro = registros_array.getJSONObject(i);
                // Overwritten on every record, so the unit shown on the limit-line labels is the
                // one from the last record.
                unidade_gradeza_sensor = registro.getString("unidade_grandeza");

                String data_hora = registro.getString("data_hora");
                String valor = registro.getString("valor");

                if (i == 0) {
                    // The reference comes from the first record even when its value is "null",
                    // e.g. a first data_hora of 1000 and a later 1600 give x values 10800 and
                    // 11400.
                    timestamp_referencia = Float.parseFloat(data_hora);
                }
                // Readings whose value is the text "null" are left out, so the line joins the
                // neighbouring points instead of dropping to zero.
                if (!valor.equals("null")) {
                    // X: tempo em segundos somado de 10800 s (3h) e relativo ao primeiro registro
                    result.add(new Entry((float) (Double.parseDouble(data_hora) + 10800 - timestamp_referencia), Float.parseFloat(valor)));
                }
            }

            // Alarm events get the same shift and reference as the readings, so their dots land on
            // the line's time axis.
            final JSONArray registros_dados_alarmes = new JSONArray(dados_alarmes);
            ArrayList<Entry> result_found = new ArrayList<>();
            ArrayList<Entry> result_norm = new ArrayList<>();
            result_found.clear();
            result_norm.clear();

            if (registros_dados_alarmes.length() > 0) {
                for (int i = 0; i < registros_dados_alarmes.length(); i++) {
                    final JSONObject registro_dados_alarmes = registros_dados_alarmes.getJSONObject(i);

                    String data_hora = registro_dados_alarmes.getString("data_hora");
                    String valor_lido = registro_dados_alarmes.getString("valor_lido");
                    String evento = registro_dados_alarmes.getString("evento");
                    // An evento of exactly "found" goes to result_found, drawn with the red colour
                    // resource; any other evento text goes to result_norm, drawn with the green
                    // one.
                    if (evento.equals("found")) {
                        result_found.add(new Entry((float) (Double.parseDouble(data_hora) + 10800 - timestamp_referencia), Float.parseFloat(valor_lido)));
                    } else {
                        result_norm.add(new Entry((float) (Double.parseDouble(data_hora) + 10800 - timestamp_referencia), Float.parseFloat(valor_lido)));
                    }
                }
            }


            // The readings are sorted by x before drawing, since the chart library expects line
            // entries in ascending x; the alarm lists are not sorted here.
            Collections.sort(result, new EntryXComparator());

            // With no usable readings carregaGrafico is skipped, so no data, limit lines or axis
            // settings are applied.
            if (result.size() != 0) {
                carregaGrafico(result, unidade_sensor, result_found, result_norm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // The full-sensor request comes right after the portrait one and is the one left in
        // effect, and the action bar hidden in onCreateView is shown again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case R.id.action_refresh:

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void carregaGrafico(ArrayList<Entry> result, String unidade_sensor, ArrayList<Entry> result_found, ArrayList<Entry> result_norm) {
        // Readings are drawn as a thin line with no circles or value labels; highlighting stays on
        // so that touching the chart selects a point for the marker.
        LineDataSet set1 = new LineDataSet(result, "DataSet 1");
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setValueTextColor(Color.rgb(0, 0, 0));
        set1.setLineWidth(1.5f);
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        set1.setFillAlpha(65);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setHighlightEnabled(true);
        set1.setHighLightColor(Color.rgb(0, 0, 0));
        set1.setDrawCircleHole(false);


        ScatterDataSet set2 = new ScatterDataSet(result_found, "DataSet 2");
        set2.setColor(getResources().getColor(R.color.red));
        set2.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set2.setScatterShapeSize(18f);


        ScatterDataSet set3 = new ScatterDataSet(result_norm, "DataSet 3");
        set3.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set3.setColor(getResources().getColor(R.color.green));
        set3.setScatterShapeSize(18f);


        // Wraps the line dataset in the line data
        LineData d = new LineData(set1);
        d.setHighlightEnabled(true);

        // Each scatter set is added only when it has entries, and the scatter data joins the
        // combined data only when at least one set was added, so the chart never receives an empty
        // ScatterData.
        ScatterData sd = new ScatterData();
        if (result_found.size() > 0) {
            sd.addDataSet(set2);
        }

        if (result_norm.size() > 0) {
            sd.addDataSet(set3);
        }


        // criação de um mecanismo para combinar os dados
        CombinedData combinedData = new CombinedData();
        combinedData.setData(d);

        if (result_found.size() > 0 || result_norm.size() > 0) {
            combinedData.setData(sd);
        }


        cChart.setData(combinedData);
        cChart.setPinchZoom(true);
        // Animates the data along x over 1500 ms.
        cChart.animateX(1500);

        cChart.setDescription(null);


        // Criando os alarmes
        JSONArray alarmes_array_json = null;
        // A parse error in the alarm JSON prints its trace and skips the remaining thresholds;
        // lines added before it stay, and the rest of the setup still runs.
        try {
            alarmes_array_json = new JSONArray(alarmes_sensor_string_json);

            if (alarmes_array_json.length() > 0) {
                // The list is emptied before being filled and then decides the y-axis range below.
                this.alarmes_array.clear();
                for (int i = 0; i < alarmes_array_json.length(); i++) {
                    JSONObject alarme = alarmes_array_json.getJSONObject(i);
                    String valor = alarme.getString("valor");
                    String nome = alarme.getString("nome");
                    // a JSON null arrives as the text "null" and draws no line
                    if (!valor.equals("null")) {
                        this.alarmes_array.add(Float.parseFloat(valor));
                        // The label is the name, " : ", the value and the unit with no space
                        // between the last two, e.g. "Max : 35°C" for valor 35 and unit °C.
                        LimitLine l_alarme = new LimitLine(Float.parseFloat(valor), nome + " : " + valor + unidade_gradeza_sensor);
                        l_alarme.setLineColor(Color.RED);
                        l_alarme.setTextSize(8f);
                        cChart.getAxisLeft().addLimitLine(l_alarme);
                    }


                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Verifica se o alarme tem o valor inferior ou superior ao grafico e atualiza o grafico para ficar visivel.
        if (this.alarmes_array.size() > 0) {
            // The range starts from the line data only, so scatter points do not widen it.
            Float grafico_ymin = cChart.getLineData().getYMin();
            Float grafico_ymax = cChart.getLineData().getYMax();
            // Example: a line spanning 20..30 with thresholds 15 and 35 gives a range of 15..35
            // before margins.
            if (Collections.min(alarmes_array) < grafico_ymin) {
                grafico_ymin = Collections.min(alarmes_array);
            }

            if (Collections.max(alarmes_array) > grafico_ymax) {
                grafico_ymax = Collections.max(alarmes_array);
            }


            //Criar 2% de margem para conseguir visualizar a linha fora do grafico
            if (grafico_ymax > 0) {
                // The factors push each bound outward: 35 becomes 35.7 and 15 becomes 14.7, and
                // for negatives they swap, so a maximum of -5 becomes -4.9 and a minimum of -5
                // becomes -5.1; a bound of 0 stays 0.
                grafico_ymax = grafico_ymax * 1.02f;
            } else {
                grafico_ymax = grafico_ymax * 0.98f;
            }


            if (grafico_ymin > 0) {
                grafico_ymin = grafico_ymin * 0.98f;
            } else {
                grafico_ymin = grafico_ymin * 1.02f;
            }

            // Definição dos limites do eixo
            cChart.getAxisLeft().setAxisMaximum(grafico_ymax);
            // These bounds are set only when thresholds exist; otherwise the axis keeps scaling to
            // the data.
            cChart.getAxisLeft().setAxisMinimum(grafico_ymin);
        }


        cChart.setTouchEnabled(true);

        // enable scaling and dragging
        cChart.setDragDecelerationFrictionCoef(0.9f);
        cChart.setDragEnabled(true);
        cChart.setScaleEnabled(true);
        cChart.setDrawGridBackground(false);
        cChart.setHighlightPerDragEnabled(true);
        cChart.setNoDataText("Sem dados disponíveis nas últimas 24h");
        cChart.invalidate();


        // The marker gets the same reference so it can turn each x back into the reading's date and time.
        SensorMarkerView mv = new SensorMarkerView(cChart, getActivity(), R.layout.markerview_layout, unidade_sensor, timestamp_referencia);
        cChart.setMarker(mv);

        // sem legenda
        Legend l = cChart.getLegend();
        l.setEnabled(false);

        //eixo X
        XAxis xAxis = cChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(false);

        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(Color.rgb(0, 0, 0));
        xAxis.setCenterAxisLabels(true);
        // Keeps x-axis labels at least 100 x units apart, that is 100 seconds of reading time.
        xAxis.setGranularity(100f);
        xAxis.setGranularityEnabled(true);

        // Labels appear only on the left axis, the one that carries the limit lines and the fitted
        // range.
        cChart.getAxisRight().setDrawLabels(false);

        // The formatter receives the same reference as the marker, cast to long.
        xAxis.setValueFormatter(new HourAxisValueFormatter((long) timestamp_referencia));

        // refresh do grafico
        cChart.invalidate();
    }


}
