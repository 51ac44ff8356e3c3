/*
 * Shows one alarm occurrence, lets the user record it as verified, and charts the alarm's sensor
 * readings around the time it fired. onCreateView reads the arguments and parses the logged user,
 * then calls solicitaDados. That starts carregaDetalhesDadoAlarme, which fills the views, stores
 * data_hora, id_sensor and the equipment and unit ids, and chains solicitaDadosSensor. That in
 * turn starts carregaDetalhesSensor, which builds chart entries and calls carregaGrafico. Both
 * tasks read the shared parametros field in the background, so each caller sets it just before
 * execute. Verifying goes swipe, then showAlert, then verificaAlarme, then a reload through
 * solicitaDados.
 */
package drome.vitae.drome.Alarmes;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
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
import drome.vitae.drome.Conexao;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.Equipamentos.Equipamentos_library;
import drome.vitae.drome.MPAndroidChart.HourAxisValueFormatter;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.Sensor;
import drome.vitae.drome.Sensores.Sensores_library;
import drome.vitae.drome.Sensores.TelaGrafico;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelaDetalheAlarme extends Fragment {

    /**
     * Helper objects, created in onCreateView. The libraries wrap navigation to equipment and unit
     * screens and need the hosting activity.
     */
    AndroidSystemUtil androidSystemUtil;
    Alarmes_library alarmesLibrary;
    Equipamentos_library equipamentosLibrary;
    Sensores_library sensores_library;
    Sensor sensor_obj;

    private View rootView;
    private SwipeButton swipeButton;
    private JSONObject usuario_logado;
    /**
     * Server values kept between the two requests and the click listeners. data_hora holds epoch
     * seconds as text and centres the sensor window. parametros is the POST body read by whichever
     * task runs next. A JSON null arrives in these fields as the text "null".
     */
    private String id_dado_alarme, usuario_logado_json, id_usuario, dados_alarmes_string_json, alarmes_sensor_string_json, registros_sensor_string_json, unidade_gradeza, parametros, id_equipamento_alarme, id_unidade_alarme, data_hora, id_sensor;
    private TextView acao_alarme_textView, nome_usuario_visualizou_textView, usuario_verificou_text_view, local_alarme_textView, equipamento_alarme_textView;
    Button botao_verifica_alarme;
    private CombinedChart cChart;
    /**
     * X value of the first sensor record. Every chart x is an offset from it, and the axis
     * formatter is built with it.
     */
    private float timestamp_referencia;
    /**
     * Alarm thresholds drawn as limit lines, kept so the y range can be widened to include them.
     */
    private ArrayList<Float> alarmes_array;
    private AlertDialog alert;
    private TextView acaoTextView;
    /**
     * Stays true until a loaded occurrence turns out to be already verified. While true, an active
     * swipe opens the verification dialog.
     */
    private boolean mostrarAlerta = true;

    @Override

    public View onCreateView(LayoutInflater inflaterr, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so returning to this fragment, for example back
        // from TelaGrafico, keeps the filled screen and sends no new request.
        if(rootView != null){
            return rootView;
        }

        rootView = inflaterr.inflate(R.layout.tela_detalhe_alarme, container, false);

        //habilita o uso do menu na toolbar
        setHasOptionsMenu(true);

        equipamentosLibrary = new Equipamentos_library(getActivity());

        // Cria o botao para verificar o alarme
        swipeButton = (SwipeButton)rootView.findViewById(R.id.swipe_verificar_alarme);
        // Rounded label shown by the swipe button in its enabled state.
        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .fontSize(45)
                .endConfig()
                .buildRoundRect("ALARME VERIFICADO", Color.parseColor("#1F8EC5"), 150);
        swipeButton.setEnabledDrawable(drawable);

        acao_alarme_textView = (TextView) rootView.findViewById(R.id.acao_alarme);
        nome_usuario_visualizou_textView = (TextView) rootView.findViewById(R.id.nome_usuario_verificou_alarme);
        usuario_verificou_text_view = (TextView) rootView.findViewById(R.id.usuario_verificou_text_view);
        equipamento_alarme_textView = (TextView) rootView.findViewById(R.id.equipamento_alarme);
        equipamento_alarme_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A JSON null equipment comes through as the text "null", and then the click does
                // nothing.
                if(!id_equipamento_alarme.equals("null")){
                    Bundle bundle = new Bundle();
                    bundle.putString("usuario_logado_json", usuario_logado_json);
                    bundle.putString("id_equipamento", id_equipamento_alarme);

                    equipamentosLibrary.tela_detalhes_equipamento(bundle);
                }
            }
        });

        local_alarme_textView = (TextView) rootView.findViewById(R.id.local_alarme);
        // The unit link has no null check; it relies on id_unidade_alarme set by the details
        // reply.
        local_alarme_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("usuario_logado_json", usuario_logado_json);
                bundle.putString("id_unidade", id_unidade_alarme);

                equipamentosLibrary.tela_detalhes_unidade(bundle);
            }
        });

        androidSystemUtil = new AndroidSystemUtil();
        alarmesLibrary = new Alarmes_library(getActivity());
        sensores_library = new Sensores_library(getActivity());

        Bundle bundle = getArguments();
        // Without arguments the screen stays unfilled: no request is made and neither the chart
        // click nor the swipe listener is attached.
        if(bundle == null){ return rootView; }

        usuario_logado_json = bundle.getString("usuario_logado_json");
        id_dado_alarme = bundle.getString("id_dado_alarme");
        sensor_obj = new Sensor();

        alarmes_array = new ArrayList<>();
        cChart = (CombinedChart) rootView.findViewById(R.id.chart_dados_alarmes);

        // Hands the raw JSON strings from the sensor reply to TelaGrafico. They stay null until
        // carregaDetalhesSensor has stored them.
        cChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("registros_sensor", registros_sensor_string_json);
                bundle.putString("unidade_sensor", unidade_gradeza);
                bundle.putString("alarmes_sensor", alarmes_sensor_string_json);
                bundle.putString("dados_alarmes", dados_alarmes_string_json);

                TelaGrafico tela = new TelaGrafico();
                tela.setArguments(bundle);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_fragment, tela)
                        .addToBackStack("tag")
                        .commit();
            }
        });


        // id_usuario is also kept in a field for verificaAlarme. If the user JSON does not parse,
        // nothing is requested and the error is swallowed.
        try{
            usuario_logado = new JSONObject(usuario_logado_json);
            id_usuario = usuario_logado.getString("id");

            solicitaDados(id_dado_alarme, true);
        } catch (JSONException e){}


        // Three cases. Active with mostrarAlerta removes the padding and opens the dialog. Active
        // without it, as after a reload of a verified occurrence, only removes the padding.
        // Inactive restores the 18 padding.
        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if(active == true && mostrarAlerta == true){
                    swipeButton.setSwipeButtonPadding( 0, 0, 0, 0);
                    showAlert();
                } else if(active == true && mostrarAlerta == false){
                    swipeButton.setSwipeButtonPadding( 0, 0, 0, 0);
                } else {
                    swipeButton.setSwipeButtonPadding( 18, 18, 18, 18);
                }
            }
        });

        return rootView;
    }

    /**
     * Builds a non-cancelable dialog with a text field for the action taken. OK starts disabled
     * and is enabled only while the text is 10 to 200 characters long.
     */
    public void showAlert(){
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.verificar_alarme_dialog, null);

        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);

        acaoTextView = (TextView) mView.findViewById(R.id.acao_alarme_informada);

        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // The entered action is sent and shown on screen at once. The reload
                            // that verificaAlarme triggers afterwards replaces these texts with
                            // the server's values.
                            public void onClick(DialogInterface dialogBox, int id) {
                                // This loading bar is closed by that reload's details reply, or
                                // here by verificaAlarme if its reply is missing or malformed.
                                androidSystemUtil.exibeLoadingBar(getActivity());
                                verificaAlarme(acaoTextView.getText().toString());
                                swipeButton.toggleState();
                                // Disabling keeps the same occurrence from being verified twice
                                // from this screen.
                                swipeButton.setEnabled(false);

                                acao_alarme_textView.setVisibility(View.VISIBLE);
                                nome_usuario_visualizou_textView.setVisibility(View.VISIBLE);
                                usuario_verificou_text_view.setVisibility(View.VISIBLE);
                                acao_alarme_textView.setText(acaoTextView.getText());
                            }
                        })
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                // Toggles the swipe state back after closing the dialog, so
                                // nothing is sent and the swipe can be used again.
                                dialogBox.cancel();
                                swipeButton.toggleState();
                            }
                        });

        alert = alertDialogBuilderUserInput.create();
        alert.show();

        // getButton only finds the button once the dialog is shown, so OK is disabled after
        // show(). It starts disabled because the field is empty.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        acaoTextView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Length rule traced: 9 characters keeps OK disabled, 10 and 200 enable it, 201
                // disables it again.
                if (acaoTextView.getText().length() < 10 || acaoTextView.getText().length() > 200){
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemMenu){
        switch(itemMenu.getItemId()){
            case R.id.action_refresh:
                solicitaDados(id_dado_alarme, false);

                return true;
        }

        return super.onOptionsItemSelected(itemMenu);
    }

    /**
     * Requests the occurrence only when a network is connected; otherwise a toast is shown and
     * nothing is sent. parametros is set before execute because carregaDetalhesDadoAlarme reads
     * the field on its background thread.
     */
    private void solicitaDados(String id_dado_alarme, Boolean exibir_loading){
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isConnected()) {

            try{
                String id_usuario = usuario_logado.getString("id");
                String link = Dominio.getHOST() + "/alarmes/getDadoAlarmeById/";
                parametros = "id_usuario=" + id_usuario + "&id_dado_alarme=" + id_dado_alarme;

                new carregaDetalhesDadoAlarme().execute(link);

                // The bar is shown only on the first load. The reply closes it either way, which
                // is harmless on refresh.
                if(exibir_loading == true){
                    androidSystemUtil.exibeLoadingBar(getActivity());
                }

            } catch (JSONException e){}


        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Posts the verification in an untyped AsyncTask that writes parametros itself on the
     * background thread. The action text is form-encoded.
     */
    private void verificaAlarme(String acao_informada) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String host = Dominio.getHOST() + "/alarmes/verificaDadoAlarme";
                // The action is free text and may contain & or =, so it is form-encoded.
                parametros = "id_dado_alarme=" + id_dado_alarme + "&id_usuario=" + id_usuario + "&acao_informada=" + Uri.encode(acao_informada);

                return Conexao.postDados(host, parametros);
            }


            @Override
            protected void onPostExecute(Object result) {
                // the screen was closed before the reply
                if (getActivity() == null) return;
                // A reply that parses leaves the loading bar open for the reload below to close. A
                // missing or malformed reply closes it here.
                if(result != null){
                    JSONObject json_result;

                    try {
                        json_result = new JSONObject(result.toString());
                        String quantidade_alarmes_novos = json_result.getString("quantidade_alarmes_novos");

                    } catch (JSONException e) {
                        androidSystemUtil.fechaLoadingBar(getActivity());
                        e.printStackTrace();
                    }

                } else {
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
                }

                // Runs whatever the reply was, so the screen ends up showing the server's state
                // rather than what the OK button wrote locally.
                solicitaDados(id_dado_alarme, false);
            }
        }.execute(null, null, null);
    }


    /**
     * Asks for the sensor's readings from 43200 seconds before to 43200 after the alarm, a 24 hour
     * window. For example, data_hora 1000000 gives timestamp_inicial 956800 and timestamp_final
     * 1043200. It needs data_hora from the details reply and always shows the loading bar, which
     * carregaDetalhesSensor closes.
     */
    private void solicitaDadosSensor(String id_sensor){
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isConnected()) {
            try{
                String id_usuario = usuario_logado.getString("id");
                String timestamp_data_inicial = "&timestamp_inicial=" + (Integer.parseInt(data_hora) - 43200) + "&timestamp_final=" + (Integer.parseInt(data_hora) + 43200);

                // The sensor id goes in the path; the user and window go in the body.
                String link = Dominio.getHOST() + "/sensores/getById/" + id_sensor;
                parametros = "id_usuario=" + id_usuario + timestamp_data_inicial;

                new carregaDetalhesSensor().execute(link);

                androidSystemUtil.exibeLoadingBar(getActivity());

            } catch (JSONException e){}


        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Draws readings as a blue line and alarm events as scatter points: red for "found" events and
     * green for the rest. It then adds a red limit line per threshold, fits the y axis and sets up
     * axes and touch.
     */
    private void carregaGrafico(ArrayList<Entry> entries, ArrayList<Entry> entries_found, ArrayList<Entry> entries_normal){
        //Alimenta os Dados
        LineDataSet set1 = new LineDataSet(entries, "DataSet 1");
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setValueTextColor(Color.rgb(0, 0, 0));
        set1.setLineWidth(1.5f);
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        set1.setFillAlpha(65);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setHighlightEnabled(false);
        set1.setDrawCircleHole(false);

        ScatterDataSet scatterDataSet1 = new ScatterDataSet(entries_found, "DataSet 2");
        scatterDataSet1.setColor(getResources().getColor(R.color.red));
        scatterDataSet1.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        scatterDataSet1.setScatterShapeSize(18f);

        ScatterDataSet scatterDataSet2 = new ScatterDataSet(entries_normal, "DataSet 3");
        scatterDataSet2.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        scatterDataSet2.setColor(getResources().getColor(R.color.green));
        scatterDataSet2.setScatterShapeSize(18f);

        LineData lineData = new LineData(set1);
        lineData.setHighlightEnabled(true);

        ScatterData scatterData = new ScatterData();
        // Empty scatter sets are left out, and with both empty no scatter data is attached at all.
        if(entries_found.size() > 0){ scatterData.addDataSet(scatterDataSet1); }
        if(entries_normal.size() > 0){ scatterData.addDataSet(scatterDataSet2); }

        CombinedData data = new CombinedData();
        data.setData(lineData);

        if(entries_found.size() > 0 || entries_normal.size() > 0){ data.setData(scatterData); }

        cChart.setData(data);
        cChart.setPinchZoom(true);
        cChart.animateX(1500);
        cChart.setDescription(null);

        try {
            // Thresholds come from the raw alarmes_sensor text stored by carregaDetalhesSensor.
            JSONArray array_json = new JSONArray(alarmes_sensor_string_json);

            if(array_json.length() > 0){
                // Old values and lines are cleared first so a reload does not stack duplicate
                // limit lines.
                alarmes_array.clear();
                cChart.getAxisLeft().removeAllLimitLines();
                String valor, nome;
                JSONObject json_object;

                for (int j = 0; j < array_json.length(); j++) {
                    json_object = array_json.getJSONObject(j);

                    valor = json_object.getString("valor");
                    nome = json_object.getString("nome");

                    // a JSON null arrives as the text "null" and draws no line
                    if(!valor.equals("null")) {
                        alarmes_array.add(Float.parseFloat(valor));

                        LimitLine limitLine = new LimitLine(Float.parseFloat(valor), nome + " : " + valor + unidade_gradeza);
                        limitLine.setLineColor(Color.RED);

                        cChart.getAxisLeft().addLimitLine(limitLine);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(alarmes_array.size() > 0){
            // The starting range is taken from the line data only; scatter points do not widen it.
            Float menor_valor_y = cChart.getLineData().getYMin();
            Float maior_valor_y = cChart.getLineData().getYMax();

            // The range is widened to include every threshold, so a limit line beyond the readings
            // is still drawn.
            if(Collections.min(alarmes_array) < menor_valor_y) { menor_valor_y = Collections.min(alarmes_array); }
            if(Collections.max(alarmes_array) > maior_valor_y) { maior_valor_y = Collections.max(alarmes_array); }

            // Pads 2% away from the data on both ends, with the factor chosen by sign. Readings 20
            // to 30 with a threshold of 35 give a top of 35.7 and a bottom of 19.6. A negative
            // maximum of -5 gives a top of -4.9. A zero end gets no padding.
            Float grafico_top_range = maior_valor_y > 0 ? (maior_valor_y * 1.02f) : (maior_valor_y * 0.98f);
            Float grafico_bottom_range = menor_valor_y > 0 ? (menor_valor_y * 0.98f) : (menor_valor_y * 1.02f);

            cChart.getAxisLeft().setAxisMaximum(grafico_top_range);
            cChart.getAxisLeft().setAxisMinimum(grafico_bottom_range);
        }

        cChart.setTouchEnabled(true);
        cChart.setDragDecelerationFrictionCoef(0.9f);
        cChart.setDragEnabled(true);
        cChart.setScaleEnabled(true);
        cChart.setDrawGridBackground(false);
        cChart.setHighlightPerDragEnabled(true);
        // Text shown when the chart has no data; the sensor window is 24 hours wide.
        cChart.setNoDataText("Sem dados disponíveis nas últimas 24h");
        cChart.invalidate();

        cChart.getLegend().setEnabled(false);

        // vertical grid lines
        XAxis xAxis = cChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(Color.rgb(0, 0, 0));
        xAxis.setCenterAxisLabels(true);
        // X values are seconds, so labels are spaced at least 100 seconds apart.
        xAxis.setGranularity(100);
        xAxis.setGranularityEnabled(true);
        xAxis.setDrawLabels(true);

        cChart.getAxisLeft().setDrawLabels(true);
        cChart.getAxisRight().setDrawLabels(false);

        // The formatter receives the same reference that was subtracted from every x value.
        HourAxisValueFormatter hourAxisValueFormatter = new HourAxisValueFormatter((long) timestamp_referencia);
        xAxis.setValueFormatter(hourAxisValueFormatter);
        // Forces exactly 5 x labels.
        xAxis.setLabelCount(5, true);
        cChart.invalidate();
    }

    /**
     * Turns the sensor reply into chart entries. Readings become the line; alarm events become
     * scatter points placed on the same x scale.
     */
    private class carregaDetalhesSensor extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return Conexao.postDados(urls[0], parametros);
        }


        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            if(result != null){
                try{
                    JSONObject json_object = new JSONObject(result);

                    // The unit is also appended to limit-line labels. The raw JSON strings are
                    // kept for TelaGrafico and for the limit lines in carregaGrafico.
                    unidade_gradeza = json_object.getString("unidade");
                    alarmes_sensor_string_json = json_object.getString("alarmes_sensor");
                    registros_sensor_string_json = json_object.getString("registros_sensor");
                    dados_alarmes_string_json = json_object.getString("dados_alarme");

                    JSONArray json_registros = new JSONArray(registros_sensor_string_json);
                    int total_registros = json_registros.length();

                    if(total_registros > 0){
                        float timestamp_final = 0.0f;

                        ArrayList<Entry> entries = new ArrayList<>();
                        entries.clear();

                        for (int i = 0; i < total_registros; i++) {
                            JSONObject json = json_registros.getJSONObject(i);
                            String data_hora = json.getString("data_hora");
                            String valor = json.getString("valor");

                            if(i == 0){
                                // The reference comes from the first record even when that
                                // record's value is "null".
                                timestamp_referencia = Float.parseFloat(data_hora);
                            }

                            // Records whose value is a JSON null are skipped, leaving a gap in the
                            // line.
                            if(valor.equals("null") == false) {
                                if (Float.parseFloat(data_hora) > timestamp_final) {
                                    timestamp_final = Float.parseFloat(data_hora);
                                }
                                // x = data_hora + 10800 - reference. With reference 1000000, a
                                // record at 1000600 gets x = 11400.
                                entries.add(new Entry((float) (Double.parseDouble(data_hora) + 10800 - timestamp_referencia), Float.parseFloat(valor)));
                            }
                        }

                        JSONArray json_alarmes = new JSONArray(dados_alarmes_string_json);
                        ArrayList<Entry> entries_found = new ArrayList<>();
                        ArrayList<Entry> entries_normal = new ArrayList<>();

                        entries_found.clear();
                        entries_normal.clear();

                        if(json_alarmes.length() > 0) {

                            for (int i = 0; i < json_alarmes.length(); i++) {
                                JSONObject json = json_alarmes.getJSONObject(i);
                                String data_hora = json.getString("data_hora");
                                String valor_lido = json.getString("valor_lido");
                                String status = json.getString("evento");

                                // Only the event "found" is red; any other event text is drawn
                                // green.
                                if (status.equals("found")) {
                                    entries_found.add(new Entry((float) (Double.parseDouble(data_hora) + 10800 - timestamp_referencia), Float.parseFloat(valor_lido)));
                                } else {
                                    entries_normal.add(new Entry((float) (Double.parseDouble(data_hora) + 10800 - timestamp_referencia), Float.parseFloat(valor_lido)));
                                }
                            }
                        }

                        // Ordena as entradas pelo eixo X
                        Collections.sort(entries, new EntryXComparator());

                        // If every reading was "null", no chart is loaded and the chart keeps its
                        // no-data text. The empty-list view is shown only when there are no
                        // records at all.
                        if(entries.size() != 0) {
                            carregaGrafico(entries, entries_found, entries_normal);
                        }

                    } else {
                        // Looked up through the activity rather than rootView.
                        getActivity().findViewById(R.id.empty_list_item).setVisibility(View.VISIBLE);
                    }

                    androidSystemUtil.fechaLoadingBar(getActivity());


                } catch (JSONException e){
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    e.printStackTrace();
                }
            } else {
                androidSystemUtil.fechaLoadingBar(getActivity());
                Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Fills the detail views from the occurrence reply, stores the ids the links and the sensor
     * request need, then chains solicitaDadosSensor.
     */
    private class carregaDetalhesDadoAlarme extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return Conexao.postDados(urls[0], parametros);
        }

        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            if(result != null){
                try{
                    JSONObject json_object = new JSONObject(result);

                    String id_equipamento = json_object.getString("id_equipamento");
                    String nome_equipamento = json_object.getString("nome_equipamento");
                    String id_unidade = json_object.getString("id_unidade");

                    String nome_alarme = json_object.getString("nome_alarme");
                    String nome_unidade = json_object.getString("nome_unidade");
                    String nome_sistema = json_object.getString("nome_sistema");
                    String nome_sensor_dado = json_object.getString("nome_sensor");
                    String unidade_grandeza_sensor = json_object.getString("unidade_grandeza_sensor");
                    String nome_operador = json_object.getString("nome_operador");
                    String nome_acao_alarme = json_object.getString("nome_acao");
                    String acao_informada = json_object.getString("acao_informada");
                    String nome_usuario_visualizou = json_object.getString("nome_usuario_visualizou");
                    String data_hora = json_object.getString("data_hora");
                    String evento = json_object.getString("evento");
                    String valor_lido = json_object.getString("leitura");
                    String valor_alarme = json_object.getString("valor_alarme");
                    String visualizado = json_object.getString("visualizado");
                    id_sensor = json_object.getString("id_sensor");

                    // The local data_hora shadows the field, so the field is qualified;
                    // solicitaDadosSensor reads the field.
                    TelaDetalheAlarme.this.data_hora = data_hora;
                    id_equipamento_alarme = id_equipamento;
                    id_unidade_alarme = id_unidade;

                    ImageView svg = (ImageView)rootView.findViewById(R.id.svg);
                    // Icon state: a "release" event gets a green check. Otherwise a triangle is
                    // shown, orange if visualizado is "1" and red if not.
                    if(evento.equals("release")){
                        svg.setImageResource(R.drawable.check_square);
                        svg.setColorFilter(rootView.getResources().getColor(R.color.green));
                    } else {
                        svg.setImageResource(R.drawable.exclamation_triangle);
                        if(visualizado.equals("1")){
                           svg.setColorFilter(Color.rgb(255, 127, 0));
                        } else {
                           svg.setColorFilter(rootView.getResources().getColor(R.color.red));
                        }
                    }

                    TextView nome_alarme_textView = (TextView) rootView.findViewById(R.id.nome_alarme);
                    // The occurrence id from the arguments is shown before the alarm name, as
                    // "(#id) name".
                    nome_alarme_textView.setText("(#" + id_dado_alarme + ") " + nome_alarme);

                    // A JSON null equipment name shows a fixed text in the default colour, and the
                    // equipment click listener then ignores taps.
                    if(nome_equipamento.equals("null") == false) {
                        equipamento_alarme_textView.setText(nome_equipamento);
                        equipamento_alarme_textView.setTextColor(Color.BLUE);
                    } else {
                        equipamento_alarme_textView.setText("Sem equipamento associado");
                    }

                    local_alarme_textView.setText(nome_unidade + " - " + nome_sistema);
                    local_alarme_textView.setTextColor(Color.BLUE);

                    TextView condicao_alarme = (TextView) rootView.findViewById(R.id.condicao_alarme);
                    condicao_alarme.setText(nome_sensor_dado + " for " + nome_operador + " " + valor_alarme + unidade_grandeza_sensor);

                    TextView textView_data = (TextView) rootView.findViewById(R.id.data_alarme);
                    // data_hora is epoch seconds, so it is multiplied by 1000 for milliseconds and
                    // shown in UTC. "H:m:s" does not zero-pad, so 09:05:03 shows as 9:5:3.
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.setTimeInMillis(Long.parseLong(data_hora) * 1000);

                    String data_formatada = DateFormat.format("dd/MM/yyyy H:m:s", cal).toString();
                    textView_data.setText(data_formatada);

                    TextView evento_alarme = (TextView) rootView.findViewById(R.id.evento_alarme);

                    // Only "found" shows the value read; any other event shows the alarm as
                    // normalized.
                    if (evento.equals("found")) {
                        evento_alarme.setText("Alarmou com o valor " + valor_lido + unidade_grandeza_sensor);
                    } else {
                        evento_alarme.setText("Alarme normalizado");
                    }

                    // Texts "null" from a JSON null fall back to a fixed message, or leave the
                    // user name unchanged.
                    if(!acao_informada.equals("null")){
                        acao_alarme_textView.setText(acao_informada);
                    } else {
                        acao_alarme_textView.setText("Nenhuma ação informada.");
                    }

                    if(!nome_usuario_visualizou.equals("null")){
                        nome_usuario_visualizou_textView.setText(nome_usuario_visualizou);
                    }

                    // For an occurrence already verified, mostrarAlerta is cleared before
                    // toggleState so the state change does not open the dialog; a reload that finds
                    // the swipe already active leaves it so. The swipe is then disabled.
                    if(visualizado.equals("1")){
                        acao_alarme_textView.setVisibility(View.VISIBLE);
                        nome_usuario_visualizou_textView.setVisibility(View.VISIBLE);
                        usuario_verificou_text_view.setVisibility(View.VISIBLE);
                        mostrarAlerta = false;

                        if (!swipeButton.isActive()) swipeButton.toggleState();
                        swipeButton.setEnabled(false);
                    } else {
                        // Unverified occurrences hide the action and verifier fields until a
                        // verification is shown.
                        acao_alarme_textView.setVisibility(View.GONE);
                        nome_usuario_visualizou_textView.setVisibility(View.GONE);
                        usuario_verificou_text_view.setVisibility(View.GONE);
                    }

                    // Closed before the chained sensor request opens its own bar.
                    androidSystemUtil.fechaLoadingBar(getActivity());

                    // The details layout is revealed only after the first successful reply.
                    RelativeLayout view_detalhes = (RelativeLayout) rootView.findViewById(R.id.tela_detalhe_alarme);
                    view_detalhes.setVisibility(View.VISIBLE);

                    // Runs after every successful details load, including refreshes and the reload
                    // after verification, so the chart is rebuilt each time.
                    solicitaDadosSensor(id_sensor);

                } catch (JSONException e){
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    e.printStackTrace();
                }
            } else {
                androidSystemUtil.fechaLoadingBar(getActivity());
                Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }
    }

}
