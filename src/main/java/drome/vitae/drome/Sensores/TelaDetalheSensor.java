/*
 * Shows the detail screen of one sensor: on creation it reads the logged-in user JSON and the
 * sensor id from the fragment arguments, posts them to the server's /sensores/getById endpoint
 * through an AsyncTask, and fills labels, a record list and a combined chart from the JSON reply.
 * The date-range picker and the refresh menu item repeat that request with a start and end
 * timestamp appended to the id, and the chosen period is kept in fields so refresh reuses it.
 * onPostExecute stores ids and JSON strings from the reply in fields that the click listeners set
 * up in onCreateView read later. It then calls carregaGrafico, which draws readings as a line,
 * alarm events as scatter points and alarm thresholds as limit lines. Tapping the chart hands the
 * stored JSON strings to TelaGrafico.
 */
package drome.vitae.drome.Sensores;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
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
import drome.vitae.drome.QrCodeScanner.TelaQrCodeScanner;
import drome.vitae.drome.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener so that the range chosen in the picker opened from
 * date_range_sensor arrives in onDateSet.
 */
public class TelaDetalheSensor extends Fragment implements DatePickerDialog.OnDateSetListener{
    //Atributos da classe
    private JSONObject usuario_logado;
    /**
     * Raw JSON text of the logged-in user. It is passed unchanged to other screens and parsed into
     * usuario_logado, whose "id" goes into every POST.
     */
    private String usuario_logado_json;
    /**
     * Sensor id from the arguments, used in the request body, in the title "(#id) nome" and in the
     * Sensor object built from the reply.
     */
    private String id_sensor;
    /**
     * Equipment id from the reply. It is replaced by "0" when the reply has no equipment, and the
     * equipment click listener checks for that value.
     */
    private String id_equipamento;
    private String unidade_gradeza;
    /**
     * Unit id copied from the reply as text, so it can hold "null", which the unit click listener
     * checks before navigating.
     */
    private String id_unidade;
    private String url; //url da requisição
    /**
     * POST body built by carregaDetalhesSensor and read by the AsyncTask when doInBackground runs,
     * so the task sends whatever value the last call stored.
     */
    private String parametros;
    private String registros_sensor_string_json; //dados dos registros do sensor em json
    private String dados_alarmes_string_json; //dados dos alarmes em json
    /**
     * JSON array of alarm thresholds from the reply. carregaGrafico turns it into limit lines, and
     * the chart click passes it to TelaGrafico.
     */
    private String alarmes_sensor_string_json;
    /**
     * Numeric threshold values parsed in carregaGrafico and used to widen the Y axis so every
     * limit line stays in view.
     */
    private ArrayList<Float> alarmes_array; //dados dos alarmes em array
    /**
     * Stays as the initial empty string until a reply carries a calibration tag; the calibration
     * label opens a certificate only after it has been replaced.
     */
    private String tag_calibracao = "";
    private View rootView;
    ListView listView;
    AndroidSystemUtil androidSystemUtil;
    Equipamentos_library equipamentosLibrary;
    Sensores_library sensores_library;
    Sensor sensor_obj;
    private TextView tv_unidade_sensor;
    private TextView tv_equipamento_sensor;
    private TextView ultima_calibracao;
    private TextView date_range_sensor;
    /**
     * Rows of the record list; the adapter holds this same list, so rows are changed in place and
     * then notifyDataSetChanged is called.
     */
    private ArrayList<DadosSensor> dadosSensorArray;
    private ArrayList<String> dadosSensorArrayString;
    private DadosSensorListAdapter dadosSensorListAdapter;
    private CombinedChart cChart;
    /**
     * data_hora of the first record in the last reply; every chart x value is an offset from it.
     */
    private float timestamp_referencia;
    /**
     * Start and end of the picked period in Unix seconds as text; null until a range is picked,
     * and the refresh item checks for that.
     */
    private String timestamp_inicial;
    private String timestamp_final;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment returns from the back stack (after TelaGrafico), the already built
        // view is returned, so loaded data and listeners are kept and no new request is made.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.tela_detalhe_sensor, container, false);
        setHasOptionsMenu(true);
        androidSystemUtil = new AndroidSystemUtil();
        sensores_library = new Sensores_library(getActivity());
        equipamentosLibrary = new Equipamentos_library(getActivity());
        sensor_obj = new Sensor();
        dadosSensorArray = new ArrayList<>();
        dadosSensorArrayString = new ArrayList<>();
        alarmes_array = new ArrayList<>();
        // The adapter wraps dadosSensorArray itself, which is why onPostExecute clears and refills
        // that list instead of creating a new one.
        dadosSensorListAdapter = new DadosSensorListAdapter(getActivity().getApplicationContext(), dadosSensorArray);
        tv_unidade_sensor = (TextView)rootView.findViewById(R.id.unidade_sensor);
        tv_equipamento_sensor = (TextView)rootView.findViewById(R.id.equipamento_sensor);
        ultima_calibracao = (TextView)rootView.findViewById(R.id.ultima_calibracao_sensor);

        date_range_sensor = (TextView) rootView.findViewById(R.id.date_range_sensor);
        // The label starts as yesterday to today in dd/MM/yyyy with " à " between; it is set
        // locally, and the first request sends no timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Calendar data_inicio = Calendar.getInstance();
        data_inicio.add(Calendar.DAY_OF_MONTH, -1);
        Calendar data_fim = Calendar.getInstance();
        String date_range_text = sdf.format(data_inicio.getTime()) + " à " + sdf.format(data_fim.getTime()); //vamos mostrar a data de um dia antes ao dia atual
        date_range_sensor.setText(date_range_text);
        date_range_sensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //fazemos o calculo do periodo de tempo que o usuário irá selecionar
                    Calendar data_inicio = Calendar.getInstance();
                    data_inicio.add(Calendar.DAY_OF_MONTH,-1); //vamos diminuir um dia para mostrar na caixa de seleção de datas a data previamente selecionada que é 'um dia antes da data atual'
                    Calendar data_fim = Calendar.getInstance();
                    // The picker always preselects yesterday to today, not the last range chosen
                    // in onDateSet.
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(TelaDetalheSensor.this,
                            data_inicio.get(Calendar.YEAR),
                            data_inicio.get(Calendar.MONTH),
                            data_inicio.get(Calendar.DAY_OF_MONTH),
                            data_fim.get(Calendar.YEAR),
                            data_fim.get(Calendar.MONTH),
                            data_fim.get(Calendar.DAY_OF_MONTH)

                    );
                    datePickerDialog.setAutoHighlight(true);
                    Calendar min_date = Calendar.getInstance();
                    // Selectable dates run from two months before today (here) to tomorrow
                    // (max_date below).
                    min_date.add(Calendar.MONTH,-2);
                    datePickerDialog.setMinDate(min_date);
                    Calendar max_date = Calendar.getInstance();
                    max_date.add(Calendar.DAY_OF_YEAR, 1);
                    datePickerDialog.setMaxDate(max_date);
                    datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listview_dados_sensor);
        // The empty view is looked up in the activity layout, not in rootView.
        listView.setEmptyView(getActivity().findViewById(R.id.empty_list_item));
        listView.setAdapter(dadosSensorListAdapter);
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Stops the scrolling parent from taking over touch events so the list can scroll
                // inside it; returning false lets the ListView handle the event normally.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        cChart = (CombinedChart) rootView.findViewById(R.id.chart_dados_sensor);


        //Recebe os argumentos do fragment
        Bundle args = getArguments();
        // Without arguments the view is returned before any request and before the equipment,
        // unit, calibration and chart listeners below are attached.
        if (args == null){
            return rootView;
        }
        else {
            usuario_logado_json = args.getString("usuario_logado_json");
            id_sensor = args.getString("id_sensor");
            try {
                // If the user JSON fails to parse, the exception is swallowed and no request is
                // made, but the listeners below are still attached.
                usuario_logado = new JSONObject(usuario_logado_json);
                //Chama função para realizar a requisição
                carregaDetalhesSensor(id_sensor);


            } catch (JSONException e) {

            }
        }

        tv_equipamento_sensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "0" is the value onPostExecute stores when the reply has no equipment, so
                // tapping then does nothing.
                if (!id_equipamento.equals("0")) {
                    Bundle args = new Bundle();
                    args.putString("usuario_logado_json", usuario_logado_json);
                    args.putString("id_equipamento", id_equipamento);
                    equipamentosLibrary.tela_detalhes_equipamento(args);
                }
            }
        });

        tv_unidade_sensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // id_unidade keeps the reply's text, so a missing unit arrives as the four-letter
                // string "null".
                if (!id_unidade.equals("null")) {
                    Bundle args = new Bundle();
                    args.putString("usuario_logado_json", usuario_logado_json);
                    args.putString("id_unidade", id_unidade);
                    equipamentosLibrary.tela_detalhes_unidade(args);
                }
            }
        });

        ultima_calibracao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag_calibracao != ""){
                    // The certificate is fetched as
                    // <host>/assets/certificados_calibracoes/<tag>.pdf and handed to whatever app
                    // handles ACTION_VIEW for that URI.
                    String url = Dominio.getHOST() + "/assets/certificados_calibracoes/" + tag_calibracao + ".pdf";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });

        /*** Evento ao grafico e abre o arquivo tela grafico*/
        cChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // These strings are filled by onPostExecute and are null if the chart is tapped
                // before a reply has arrived.
                args.putString("registros_sensor", registros_sensor_string_json);
                args.putString("unidade_sensor",  sensor_obj.unidade_sensor);
                args.putString("alarmes_sensor", alarmes_sensor_string_json);
                args.putString("dados_alarmes", dados_alarmes_string_json);
                Fragment fragment = new TelaGrafico();
                fragment.setArguments(args);
                // The screen is replaced and the transaction is added to the back stack; pressing
                // back recreates this fragment's view through the cached rootView check at the top
                // of onCreateView.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).addToBackStack("tag").commit();



            }
        });


        return rootView;
    }


    /**
     * Recebe o período selecionado no calendário e solicita os dados do sensor nesse intervalo
     */
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear,
                          int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {


        //Formata a data inicial e data final do calendario
        String DATE_RANGE_SENSOR_1 = dayOfMonth+"/"+(monthOfYear+1)+"/"+year;
        // monthOfYear is zero-based, hence the +1; for example, month 0 and day 5 give "5/1/…".
        // Parsing with dd/MM/yyyy accepts the single digits, and formatting turns them into
        // "05/01/…".
        String DATE_RANGE_SENSOR_2 = dayOfMonthEnd+"/"+(monthOfYearEnd+1)+"/"+yearEnd;
        SimpleDateFormat sdfLocal = new SimpleDateFormat("dd/MM/yyyy");
        Date date_inicial = null;
        Date date_final = null;
        try {
            date_inicial = sdfLocal.parse(DATE_RANGE_SENSOR_1);
            date_final = sdfLocal.parse(DATE_RANGE_SENSOR_2);
            // The label is updated before the order check, so a rejected range is still shown in
            // it.
            date_range_sensor.setText(sdfLocal.format(date_inicial)+ " à " + sdfLocal.format(date_final));
            //Verifica se a data inicial é menor que a data final
            if (date_final.before(date_inicial)) {
                Toast.makeText(getActivity().getApplicationContext(), "A data inicial deve ser menor que a data final", Toast.LENGTH_LONG).show();
            }
            //aqui de fato mudamos a data
            else {
                // getTime() is in milliseconds; dividing by 1000 gives seconds, and 10800 (three
                // hours) is subtracted. For example, 1700000000000 ms becomes 1700000000 s and
                // then 1699989200. Both dates are parsed at midnight, so the end value marks the
                // start of the chosen end day.
                Long ts_inicial = (date_inicial.getTime()) / 1000 - 3600 * 3;
                Long ts_final = (date_final.getTime()) / 1000 - 3600 * 3;
                this.timestamp_inicial = String.valueOf(ts_inicial);
                this.timestamp_final = String.valueOf(ts_final);
                // The period rides inside the id string, which carregaDetalhesSensor places after
                // "id_sensor=". The POST body becomes
                // id_usuario=..&id_sensor=..&timestamp_inicial=..&timestamp_final=... The refresh
                // menu item asks for the same period.
                carregaDetalhesSensor(id_sensor + "&timestamp_inicial=" + timestamp_inicial + "&timestamp_final=" + timestamp_final);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // Trata os itens do menu no topo da tela
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_refresh:
                // Refresh repeats the last picked period if there is one, otherwise the plain id
                // request used on first load.
                carregaDetalhesSensor(timestamp_inicial == null ? id_sensor : id_sensor + "&timestamp_inicial=" + timestamp_inicial + "&timestamp_final=" + timestamp_final);
                return true;

            //caso o botão QR Code seja pressionado
            case R.id.action_qr_code:
                Intent i = new Intent(getActivity(), TelaQrCodeScanner.class);
                i.putExtra("usuario_logado_json", usuario_logado_json);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Realiza o acesso ao servidor e solicita os dados de um sensor. Verifica se há conexão com a Internet. Recebe como parâmetro
     * o ID do sensor para o parâmetro "id_sensor" da classe
     * @param id ID do sensor, podendo conter o período selecionado
     */
    private void carregaDetalhesSensor(String id) {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Without an active, connected network only a toast is shown; no task starts and no
        // loading bar appears.
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                String id_usuario = this.usuario_logado.getString("id");
                this.url = Dominio.getHOST() + "/sensores/getById";
                // The body is form-encoded, for example id_usuario=7&id_sensor=12, with any period
                // suffix from onDateSet following the sensor id.
                this.parametros = "id_usuario=" + id_usuario + "&id_sensor=" + id;
                // The task is started before the loading bar is shown; every path of onPostExecute
                // that runs while the activity is still attached closes that bar again.
                new carregaDetalhesSensor().execute(this.url);
                //Inicia tela de carregamento
                androidSystemUtil.exibeLoadingBar(getActivity());
            } catch (JSONException e) {

            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Através de um AsyncTask é realizada a chamada ao servidor para obter os dados do sensor. Caso a resposta seja correta
     * iremos preencher a tela com os resultados
     */
    private class carregaDetalhesSensor extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread, posting the stored parametros to the URL; onPostExecute
            // treats a null result as no reply from the server.
            return Conexao.postDados(strings[0], parametros);
        }
        @Override
        protected void onPostExecute(String resposta) {
            // the screen was closed before the reply
            if (getActivity() == null) return;

            if (resposta != null){
                try {
                    // Every key is read with getString, so a missing key throws JSONException,
                    // which is caught below; the catch only closes the loading bar and shows no
                    // message.
                    JSONObject sensor = new JSONObject(resposta);
                    String id = sensor.getString("id");
                    String nome = sensor.getString("nome");
                    String nome_sistema = sensor.getString("nome_sistema");
                    String id_unidade = sensor.getString("id_unidade");
                    String nome_unidade = sensor.getString("nome_unidade");
                    String id_equipamento = sensor.getString("id_equipamento");
                    String nome_equipamento = sensor.getString("nome_equipamento");
                    String tag_equipamento = sensor.getString("tag_equipamento");
                    String grandeza = sensor.getString("grandeza");
                    unidade_gradeza = sensor.getString("unidade");
                    String escalavel = sensor.getString("escalavel");
                    String ultimo_registro_medicao = sensor.getString("ultimo_registro_medicao");
                    String data_calibracao = sensor.getString("data_calibracao");
                    String tag_calibracao = sensor.getString("tag_calibracao");
                    // Takes the text after "fa " and turns hyphens into underscores; for example,
                    // "fa icon-a" splits into "" and "icon-a", giving "icon_a".
                    String icone = sensor.getString("icone").split("fa ")[1].replace("-","_");
                    String ultimo_dado = sensor.getString("ultimo_dado");
                    alarmes_sensor_string_json = sensor.getString("alarmes_sensor");

                    String dado_medicao = " - ";
                    // A JSON null reaches getString as the text "null", which keeps the " - "
                    // placeholder; otherwise the value is shown with two decimals, so 21.456
                    // becomes "21.46".
                    if (!ultimo_dado.equals("null")){
                        Float ultimo_dado_float = Float.parseFloat(ultimo_dado);
                        dado_medicao = String.format("%.2f", ultimo_dado_float);

                    }

                    // Built with the id_sensor field rather than the reply's "id"; its
                    // unidade_sensor is later passed to TelaGrafico.
                    sensor_obj = new Sensor(id_sensor,nome,unidade_gradeza,grandeza,escalavel,icone,dado_medicao,ultimo_registro_medicao);


                    //Preenche o nome e o sistema do sensor
                    ((TextView)rootView.findViewById(R.id.nome_sensor)).setText("(#"+ id_sensor + ") " + nome);
                    ((TextView)rootView.findViewById(R.id.sistema_sensor)).setText(nome_sistema);

                    // With equipment the label reads "name (tag)", or just the name when the tag
                    // is "null", and turns blue to look tappable.
                    String equipamento = "Sem equipamento associado";
                    //equipamento
                    if (!id_equipamento.equals("null")){
                        equipamento = nome_equipamento;
                        if (!tag_equipamento.equals("null")){
                            equipamento += " (" + tag_equipamento + ")";
                        }
                        tv_equipamento_sensor.setTextColor(Color.BLUE);
                    }
                    else{
                        id_equipamento = "0";
                    }
                    // The local value, possibly rewritten to "0", is copied to the field that the
                    // equipment click listener reads.
                    TelaDetalheSensor.this.id_equipamento = id_equipamento;
                    tv_equipamento_sensor.setText(equipamento);

                    // Blue only when a unit name exists; the label is set to the reply text either
                    // way.
                    if (!nome_unidade.equals("null")){
                        tv_unidade_sensor.setTextColor(Color.BLUE);
                    }
                    TelaDetalheSensor.this.id_unidade = id_unidade;
                    tv_unidade_sensor.setText(nome_unidade);

                    ((TextView)rootView.findViewById(R.id.data_hora)).setText(grandeza);
                    ((TextView)rootView.findViewById(R.id.ultimo_registro_sensor)).setText(dado_medicao + " " + unidade_gradeza + " - " + ultimo_registro_medicao);


                    // The local tag shadows the field; only a non-null tag is copied into the
                    // field, which enables opening the certificate.
                    if (!tag_calibracao.equals("null")){
                        TelaDetalheSensor.this.tag_calibracao = tag_calibracao;
                        //Converte a data da calibração
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // data_calibracao is in seconds, so it is multiplied by 1000 for
                        // milliseconds; the calendar is in UTC, so the date is shown in UTC.
                        cal.setTimeInMillis(Long.parseLong(data_calibracao) * 1000);
                        String data_calibracao_formatada = DateFormat.format("dd/MM/yyyy HH:mm:ss", cal).toString();

                        String linkText = data_calibracao_formatada + " - Certificado";
                        Spannable spannable = new SpannableString(linkText);
                        // The formatted date is always 19 characters, so the span runs from 22
                        // (after " - ") to 33 and colours only the word "Certificado" blue.
                        spannable.setSpan(new ForegroundColorSpan(Color.BLUE), data_calibracao_formatada.length() + 3, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ultima_calibracao.setText(spannable, TextView.BufferType.SPANNABLE);
                    }
                    else{
                        ultima_calibracao.setText("Nenhuma calibração");
                    }

                    String unidade_completa = unidade_gradeza;
                    ((TextView)rootView.findViewById(R.id.grandeza_sensor_min)).setText(unidade_completa);
                    ((TextView)rootView.findViewById(R.id.grandeza_sensor_atual)).setText(unidade_completa);
                    ((TextView)rootView.findViewById(R.id.grandeza_sensor_max)).setText(unidade_completa);

                    //Pegar a lista de registros_sensor

                    registros_sensor_string_json = sensor.getString("registros_sensor");
                    dados_alarmes_string_json = sensor.getString("dados_alarme");


                    // This array parse and the alarm array parse below both throw into the catch
                    // if the strings are not valid JSON arrays.
                    JSONArray registros_sensor_array = new JSONArray(registros_sensor_string_json);

                    String valor_atual = dado_medicao;
                    int quantidade_registros = registros_sensor_array.length();
                    String valor_maximo = "-";
                    String valor_media = "-";
                    String valor_minimo = "-";
                    // With zero records the list and chart are emptied and the empty view is
                    // shown.
                    if (quantidade_registros > 0){
                        String quantidade_registros_string = quantidade_registros + " Registros";
                        ((TextView)rootView.findViewById(R.id.quantidade_registros)).setText(quantidade_registros_string);
                        dadosSensorArray.clear();
                        ArrayList<Entry> dados_sensor = new ArrayList<>();
                        dados_sensor.clear();
                        ArrayList<Float> array_medicoes_sensor = new ArrayList<>();

                        float maior_timestamp_insert = 0f;
                        // Each record yields one list row; only records with a numeric value also
                        // yield a chart point and a value for the statistics.
                        for (int i = 0; i < quantidade_registros; i++){
                            JSONObject registro_sensor = registros_sensor_array.getJSONObject(i);

                            String id_registro = registro_sensor.getString("id");
                            String id_sensor = registro_sensor.getString("id_sensor");
                            String nome_sensor = registro_sensor.getString("nome_sensor");
                            String grandeza_sensor = registro_sensor.getString("grandeza");
                            String unidade_grandeza = registro_sensor.getString("unidade_grandeza");
                            registro_sensor.getString("escalavel");
                            String data_hora = registro_sensor.getString("data_hora");
                            String data_hora_formatado = registro_sensor.getString("data_hora_formatado");
                            String timestamp_insert_formatado = registro_sensor.getString("timestamp_insert_formatado");
                            String valor_registro = registro_sensor.getString("valor");


                            // The reference is the first record's data_hora, even when that
                            // record's value is "null" and it is not plotted.
                            if (i == 0) {
                                timestamp_referencia = Float.parseFloat(data_hora);
                            }

                            String valorRegistro = " - ";

                            if (!valor_registro.equals("null")) {
                                // Chart x is data_hora + 10800 − referencia. With referencia 1000
                                // and data_hora 1600 the point sits at x = 11400, and a point at
                                // the reference time sits at 10800.
                                float this_timestamp = Float.parseFloat(data_hora);
                                if (this_timestamp > maior_timestamp_insert){
                                    maior_timestamp_insert = this_timestamp;
                                }
                                //vamos plotar os dados do sensor
                                dados_sensor.add(new Entry((float) (Double.parseDouble(data_hora) + 3600*3 - timestamp_referencia), Float.parseFloat(valor_registro)));
                                Float valor_medicao = Float.parseFloat(valor_registro);

                                valorRegistro = String.format("%.2f", Float.parseFloat(valor_registro));
                                array_medicoes_sensor.add(valor_medicao);
                            }
                            // Rows with a "null" value show " - ", and the formatted date fields
                            // come ready-made from the reply.
                            DadosSensor d = new DadosSensor(id_registro, id_sensor, nome_sensor,unidade_grandeza, grandeza_sensor, valorRegistro, data_hora_formatado, timestamp_insert_formatado);
                            dadosSensorArray.add(d);


                        }

                        //caso a lista de array de medicoes_sensor não esteja vazia vamos criar o indicadores de valores
                        if (array_medicoes_sensor.size() > 0){
                            //Minimo Médio Maximo
                            Float min = array_medicoes_sensor.get(0);
                            // Both extremes start at the first value, and the sum is divided by
                            // the count after the loop. For example, 2, 5 and 8 give min 2.00, max
                            // 8.00 and mean 5.00.
                            Float max = array_medicoes_sensor.get(0);
                            Float media = 0f;
                            //percorre o array e vamos obter MAX / Minimo / Média
                            for (int z = 0; z < array_medicoes_sensor.size(); z++){
                                media += array_medicoes_sensor.get(z);
                                //obtém o minimo
                                if (min > array_medicoes_sensor.get(z)){
                                    min = array_medicoes_sensor.get(z);
                                }
                                //obtém o maximo
                                if (max < array_medicoes_sensor.get(z)){
                                    max = array_medicoes_sensor.get(z);
                                }
                            }

                            media = media / array_medicoes_sensor.size();
                            valor_minimo = String.format("%.2f", min);
                            valor_media = String.format("%.2f", media);
                            valor_maximo = String.format("%.2f", max);


                        }

                        //vamos percorrer a questão dos alarmes
                        JSONArray dados_alarmes_sensor_array = new JSONArray(dados_alarmes_string_json);
                        // Events marked "found" become red points and every other event becomes a
                        // green point. They share the x transform used for readings, so they line
                        // up with the line.
                        ArrayList<Entry> dados_sensor_alarms_found = new ArrayList<>();
                        ArrayList<Entry> dados_sensor_alarms_ok = new ArrayList<>();

                        //Limpa as listas de alarmes
                        dados_sensor_alarms_found.clear();
                        dados_sensor_alarms_ok.clear();
                        if (dados_alarmes_sensor_array.length() > 0){
                            //preenche os dados de dados_dados_alarmes
                            for (int x = 0; x < dados_alarmes_sensor_array.length(); x++){
                                JSONObject alarmes_sensor = dados_alarmes_sensor_array.getJSONObject(x);
                                String data_hora_alarme = alarmes_sensor.getString("data_hora");
                                String valor_lido = alarmes_sensor.getString("valor_lido");
                                String evento_alarme = alarmes_sensor.getString("evento");
                                if (evento_alarme.equals("found")){
                                    dados_sensor_alarms_found.add(new Entry((float) (Double.parseDouble(data_hora_alarme) + 3600*3 - timestamp_referencia), Float.parseFloat(valor_lido)));
                                }
                                else{
                                    dados_sensor_alarms_ok.add(new Entry((float) (Double.parseDouble(data_hora_alarme) + 3600*3 - timestamp_referencia), Float.parseFloat(valor_lido)));
                                }
                            }

                        }
                        // Line points are sorted by x before charting, since MPAndroidChart line
                        // data sets expect ascending x.
                        Collections.sort(dados_sensor, new EntryXComparator());
                        //carrega o gráfico
                        if (dados_sensor.size() != 0) {
                            // The chart is redrawn only when at least one reading has a value;
                            // otherwise it keeps whatever it showed before.
                            carregaGrafico(dados_sensor, dados_sensor_alarms_found, dados_sensor_alarms_ok);
                        }

                        //inverte a ordem dos resultados da lista
                        Collections.reverse(dadosSensorArray);
                        // The list shows the records in the reverse of the reply's order.
                        dadosSensorListAdapter.notifyDataSetChanged();

                        //Modifica o tamanho da altura da lista
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        // A fixed height of 600 pixels is set whenever records exist.
                        params.height = 600;
                        listView.setLayoutParams(params);

                    }
                    else {
                        ((TextView)rootView.findViewById(R.id.quantidade_registros)).setText("0 Registros");
                        dadosSensorArray.clear();
                        dadosSensorListAdapter.notifyDataSetChanged();
                        // With no records the list and chart are cleared and the labels below get
                        // the "-" placeholders, while the current value still comes from
                        // ultimo_dado.
                        cChart.clear();
                        // The empty view is found through the activity, matching how it was
                        // registered in onCreateView.
                        getActivity().findViewById(R.id.empty_list_item).setVisibility(View.VISIBLE);
                    }

                    ((TextView)rootView.findViewById(R.id.valor_min_sensor)).setText(valor_minimo);
                    ((TextView)rootView.findViewById(R.id.valor_atual_sensor)).setText(valor_atual);
                    ((TextView)rootView.findViewById(R.id.valor_max_sensor)).setText(valor_maximo);

                    // Reached only when the whole reply parsed, so the loading bar closes here or
                    // in one of the two branches below.
                    androidSystemUtil.fechaLoadingBar(getActivity());

                    //A VIEW SÓ APARECERÁ DEPOIS QUE O PROCESSO JSON FOR EXECUTADO
                    RelativeLayout tela_detalhe_sensor = (RelativeLayout) rootView.findViewById(R.id.tela_detalhe_sensor);
                    // The detail layout becomes visible only after the first reply has parsed
                    // completely, and it stays visible on later requests.
                    tela_detalhe_sensor.setVisibility(View.VISIBLE);



                } catch (JSONException e) {
                    // On a parse error the screen keeps its previous state and no message is
                    // shown.
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    e.printStackTrace();
                }

            }
            else{
                // A null reply closes the loading bar and shows a toast.
                androidSystemUtil.fechaLoadingBar(getActivity());
                Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * Builds the combined chart from sorted line points and the two alarm-event point lists, adds
     * one horizontal limit line per numeric threshold in alarmes_sensor_string_json, widens the Y
     * axis to fit them, and sets axis styling and gestures. It reads alarmes_sensor_string_json,
     * unidade_gradeza and timestamp_referencia, so it must run after onPostExecute has set them.
     */
    private void carregaGrafico(ArrayList<Entry> dados_sensor, ArrayList<Entry> dados_sensor_alarms_found, ArrayList<Entry> dados_sensor_alarms_ok){

        LineDataSet linhas = new LineDataSet(dados_sensor, "DataSet 1"); // add entries to dataset
        linhas.setColor(ColorTemplate.getHoloBlue());
        linhas.setValueTextColor(Color.rgb(0,0,0));
        linhas.setLineWidth(1.5f);
        linhas.setDrawCircles(false);
        linhas.setDrawValues(false);
        linhas.setFillAlpha(65);
        linhas.setFillColor(ColorTemplate.getHoloBlue());
        linhas.setHighlightEnabled(false);
        linhas.setDrawCircleHole(false);

        // Scatter points for "found" events are drawn red, and those for other events (set2)
        // green, both as 18-unit circles.
        ScatterDataSet set1 = new ScatterDataSet(dados_sensor_alarms_found, "DataSet 2");
        set1.setColor(getResources().getColor(R.color.red));
        set1.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set1.setScatterShapeSize(18f);

        ScatterDataSet set2 = new ScatterDataSet(dados_sensor_alarms_ok, "DataSet 3");
        set2.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set2.setColor(getResources().getColor(R.color.green));
        set2.setScatterShapeSize(18f);


        //here we create the line data
        LineData lineData = new LineData(linhas);
        lineData.setHighlightEnabled(true);
        //here we create the dots (scatter points)
        ScatterData scatterData = new ScatterData();
        // Empty scatter sets are left out, and scatter data is attached only if at least one of
        // the two sets has points.
        if (dados_sensor_alarms_found.size() > 0) {
            scatterData.addDataSet(set1); // add the datasets
        }
        if (dados_sensor_alarms_ok.size() > 0){
            scatterData.addDataSet(set2);
        }
        CombinedData combinedData = new CombinedData();
        combinedData.setData(lineData);
        if (dados_sensor_alarms_found.size() > 0 || dados_sensor_alarms_ok.size() > 0) {
            combinedData.setData(scatterData);
        }
        cChart.setData(combinedData);


        cChart.setPinchZoom(true);
        cChart.animateX(1500);
        cChart.setDescription(null);

        //vamos incluir os alarmes nesse gráfico
        try {
            // A JSON null threshold reaches getString as "null" and is skipped. The old limit
            // lines and values are cleared only when the new array has entries.
            JSONArray array_alarmes = new JSONArray(alarmes_sensor_string_json);
            if (array_alarmes.length() > 0){
                alarmes_array.clear();
                cChart.getAxisLeft().removeAllLimitLines();
                for (int l = 0; l < array_alarmes.length(); l++){
                    JSONObject json_alarme = array_alarmes.getJSONObject(l);
                    String valor_alarme = json_alarme.getString("valor");
                    String nome_alarme = json_alarme.getString("nome");
                    // a JSON null arrives as the text "null" and draws no line
                    if (!valor_alarme.equals("null")){
                        alarmes_array.add(Float.parseFloat(valor_alarme));
                        // Each line label is "<name> : <value><unit>", with the unit appended
                        // directly to the value.
                        LimitLine l_alarme = new LimitLine(Float.parseFloat(valor_alarme), nome_alarme + " : " + valor_alarme + this.unidade_gradeza);
                        l_alarme.setLineColor(Color.RED);
                        cChart.getAxisLeft().addLimitLine(l_alarme);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (alarmes_array.size() > 0) {
            // The Y range starts from the line's own min and max and is stretched to include every
            // threshold. For example, readings from 20 to 30 with a threshold at 35 give a maximum
            // of 35.7 and a minimum of 19.6.
            Float min_chart = cChart.getLineData().getYMin();
            Float max_chart = cChart.getLineData().getYMax();

            if (Collections.min(alarmes_array) < min_chart) {
                min_chart = Collections.min(alarmes_array);
            }
            if (Collections.max(alarmes_array) > max_chart) {
                max_chart = Collections.max(alarmes_array);
            }

            // A 2% margin is applied away from zero; a negative max is scaled by 0.98 (−10 becomes
            // −9.8, still above it), and an extreme of exactly 0 gets no margin.
            Float maximo_eixo_y = max_chart > 0 ? max_chart * 1.02f : max_chart * 0.98f;
            Float minimo_eixo_y = min_chart > 0 ? min_chart * 0.98f : min_chart * 1.02f;

            //Setar o eixo y
            cChart.getAxisLeft().setAxisMaximum(maximo_eixo_y);
            cChart.getAxisLeft().setAxisMinimum(minimo_eixo_y);
        }


        // enable touch gestures
        cChart.setTouchEnabled(true);

        // enable scaling and dragging
        cChart.setDragDecelerationFrictionCoef(0.9f);
        cChart.setDragEnabled(true);
        cChart.setScaleEnabled(true);
        cChart.setDrawGridBackground(false);
        cChart.setHighlightPerDragEnabled(true);


        // This text appears only when the chart has no data, such as after cChart.clear() in the
        // zero-record branch.
        cChart.setNoDataText("Sem dados disponíveis nas últimas 24h");
        cChart.getLegend().setEnabled(false);

        XAxis xAxis = cChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(Color.rgb(0, 0, 0));
        xAxis.setCenterAxisLabels(true);
        // Adjacent x labels are at least 100 units (seconds of offset) apart.
        xAxis.setGranularity(100f);
        xAxis.setGranularityEnabled(true);
        xAxis.setDrawLabels(true);

        cChart.getAxisLeft().setDrawLabels(true);
        cChart.getAxisRight().setDrawLabels(false);

        //formata os valores do eixo x como horas a partir do timestamp de referência
        xAxis.setValueFormatter(new HourAxisValueFormatter((long) timestamp_referencia));
        // Forces exactly five x labels spread over the visible range; the formatter receives the
        // float reference truncated to a long.
        xAxis.setLabelCount(5, true);
    }
}
