/*
 * Shows a logged-in user's home screen as a fragment: user details, equipment and alarm counts, a
 * bar chart of alarms per day, a calendar marking sensor calibration days, and a box that posts a
 * support message. onCreateView reads the user JSON from the fragment arguments and starts two or
 * three background requests. Each request is an AsyncTask that posts a form body through
 * Conexao.postDados and fills its views in onPostExecute on the main thread. The tasks share the
 * fragment's fields: the url and parametros strings, usuario_logado, the calibration lists later
 * read by onDateSelected, and timestamp_referencia, which countAlarmes sets just before drawing
 * the chart. Counts come from the arguments, unless the screen was opened from the menu, in which
 * case they are fetched from the server.
 */
package drome.vitae.drome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import drome.vitae.drome.Alarmes.Alarmes_library;
import drome.vitae.drome.Equipamentos.Equipamentos_library;
import drome.vitae.drome.MPAndroidChart.DataAxisValueFormatter;
import drome.vitae.drome.QrCodeScanner.TelaQrCodeScanner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelaInicio extends Fragment implements OnDateSelectedListener
{
    /**
     * Opens the loading bar for the index and contact requests; their onPostExecute methods close
     * it again.
     */
    AndroidSystemUtil androidSystemUtil;
    /**
     * The requests' url/parametros pairs: parametros for carregaDadosIndexMobile and showResultMsg,
     * parametros2 for countAlarmes, parametros3 for getCalibracoes. The first two tasks take
     * parametros with execute(), as they share it; the others read their field when they run.
     */
    String url;
    String url2;
    String url3;
    String parametros;
    String parametros2;
    String parametros3;
    /**
     * Inflated once and kept, so a later onCreateView on the same instance returns it without
     * repeating the setup or the requests.
     */
    private View rootView;
    private SharedPreferences prefs;
    /**
     * Set from data_hora of the first element of the alarm reply and handed to the x-axis
     * formatter; it stays 0 until a non-empty reply arrives and keeps its last value if a later
     * reply is empty.
     */
    private float timestamp_referencia;

    private MaterialCalendarView calendario;
    /**
     * Every calibration from the last reply, several per day included; onDateSelected scans it to
     * build the dialog text.
     */
    private ArrayList<Calibracao> listaCalibracoes;
    /**
     * The distinct days of listaCalibracoes, used to mark the calendar and to decide whether a
     * tapped day opens a dialog.
     */
    private ArrayList<CalendarDay> listaDatasCalibracoes;

    /**
     * Raw user JSON as received in the arguments, passed on unchanged to the QR code screen.
     */
    String usuario_logado_json;
    JSONObject usuario_logado;
    String nome_contato;
    /**
     * Read from the EMAIL preference; when that key is absent this stays null and codifica sends
     * it as the text null.
     */
    String email_contato;
    /**
     * Copied from the support text box just before enviarSugestao encodes it.
     */
    String mensagem_contato;

    /**
     * Client id placed at the end of the pending-calibrations report URL.
     */
    String string_id_cliente;

    Button btn_enviar_sugestao;
    TextView valor_indice_equipamentos;
    TextView valor_indice_alarmes;

    FloatingActionButton chatButton;

    private BarChart alarmeBarChart;

    TextView mensagem_suporte;
    InputMethodManager imm; //InputMethodManager para esconder o teclado ao clicar no botão Enviar

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Evitar carregar o layout de novo
            if (rootView != null)
            {
                return rootView;
            }

            rootView = inflater.inflate(R.layout.tela_inicio, container, false);

            setHasOptionsMenu(true);

            androidSystemUtil = new AndroidSystemUtil();

            final Bundle bundle = getArguments(); //Recebe os argumentos do fragment

            // Without arguments there is no user to show, so the bare layout is returned with no
            // listeners and no requests.
            if(bundle == null)
            {
                return rootView;
            }

            usuario_logado_json = bundle.getString("usuario_logado_json");
            final String equipamentos_totais_usuario = bundle.getString("equipamentos_totais_usuario");
            final String equipamentos_ligados_usuario = bundle.getString( "equipamentos_ligados_usuario");
            final String alarmes_usuario = bundle.getString("alarmes_usuario");

            // Any missing key in the user JSON throws and jumps to the empty catch, so every view,
            // listener and request set up after that point is skipped.
            try
            {
                usuario_logado = new JSONObject(usuario_logado_json);
                string_id_cliente = usuario_logado.getString("id_cliente");
                nome_contato = usuario_logado.getString("nome");

                prefs = getActivity().getSharedPreferences("info", Context.MODE_PRIVATE);
                email_contato = prefs.getString("EMAIL", null);

                TextView nome_usuario = (TextView)rootView.findViewById(R.id.nome_usuario);
                TextView nivel_usuario = (TextView)rootView.findViewById(R.id.nivel_usuario);
                TextView nome_cliente_usuario = (TextView)rootView.findViewById(R.id.nome_cliente_usuario);

                //Preenchendo informações do usuário
                nome_usuario.setText(usuario_logado.getString("nome"));
                nivel_usuario.setText(usuario_logado.getString("nome_grupo_usuario"));
                nome_cliente_usuario.setText(usuario_logado.getString("nome_cliente_usuario"));

                valor_indice_equipamentos = (TextView)rootView.findViewById(R.id.valor_indice_equipamentos);
                valor_indice_alarmes= (TextView)rootView.findViewById(R.id.valor_indice_alarmes);

                alarmeBarChart = (BarChart) rootView.findViewById(R.id.chart_qnt_alarmes);

                calendario = (MaterialCalendarView) rootView.findViewById(R.id.calendario);
                // The fragment itself receives day taps through onDateSelected.
                calendario.setOnDateChangedListener(this);

                // Created before any request starts, because getCalibracoes fills them and
                // onDateSelected reads them.
                listaCalibracoes = new ArrayList<>();
                listaDatasCalibracoes = new ArrayList<>();

                //Se a tela foi aberta pelo menu, busca os dados no servidor
                if(bundle.getString("click_menu") != null)
                {
                    solicitaDados();
                }
                else //Setando os valores que vieram no extra do bundle
                {
                    valor_indice_alarmes.setText(alarmes_usuario);
                    valor_indice_equipamentos.setText(equipamentos_ligados_usuario + "/" + equipamentos_totais_usuario);
                }

                // The alarm chart and the calibration calendar are fetched on every first setup,
                // whichever way the counts were obtained.
                solicitaCountAlarmes();
                solicitaCalibracoes();

                imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                mensagem_suporte = (TextView)rootView.findViewById(R.id.mensagem_suporte);

                // Keeps the soft keyboard from opening by itself when the screen appears, even
                // though the screen holds a text box.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                btn_enviar_sugestao = (Button)rootView.findViewById(R.id.btn_enviar_sugestao);
                btn_enviar_sugestao.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The keyboard is hidden first, then the typed text is stored in the field
                        // that enviarSugestao reads.
                        imm.hideSoftInputFromWindow(mensagem_suporte.getWindowToken(),0);
                        mensagem_contato = mensagem_suporte.getText().toString();

                        enviarSugestao();
                    }
                });

                chatButton = (FloatingActionButton)rootView.findViewById(R.id.chatButtonInicio);

                chatButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent chatIntent = new Intent(getActivity(), TelaWebView.class);
                        // The chat page address travels as the website_address extra for
                        // TelaWebView to load.
                        chatIntent.putExtra("website_address", Dominio.getSUPORT()+"/chat.php?s=1");
                        startActivity(chatIntent);
                    }
                });

                //Abre a tela com a listagem de equipamentos
                RelativeLayout painel_quantidade_equipamentos = (RelativeLayout)rootView.findViewById(R.id.painel_quantidade_equipamentos);
                painel_quantidade_equipamentos.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The same arguments bundle is passed on, so the listing gets the user
                        // JSON and counts this screen received.
                        Equipamentos_library equipamentos_library = new Equipamentos_library(getActivity());
                        equipamentos_library.tela_listagem_equipamentos(bundle);
                    }
                });

                //Abre a tela de listagem dos alarmes
                RelativeLayout painel_quantidade_alarmes = (RelativeLayout)rootView.findViewById(R.id.painel_quantidade_alarmes);
                painel_quantidade_alarmes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // As with equipment, the alarm listing receives this screen's own
                        // arguments bundle.
                        Alarmes_library alarmes_library = new Alarmes_library(getActivity());
                        alarmes_library.tela_listagem_alarmes(bundle);
                    }
                });

            } catch (JSONException e) {
            }

            return rootView;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_refresh:

                // Refresh re-fetches the counts and the alarm chart but not the calibrations, so
                // the calendar stays as first loaded.
                solicitaDados();
                solicitaCountAlarmes();

                return true;

            case R.id.action_qr_code:

                // The scanner screen gets only the raw user JSON.
                Intent qrCodeActivity = new Intent(getActivity(), TelaQrCodeScanner.class);
                qrCodeActivity.putExtra("usuario_logado_json", usuario_logado_json);
                startActivity(qrCodeActivity);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected)
    {

        // The selected flag is not checked, so any tap on a day runs this. Each calibration whose
        // day equals the tapped day adds seven lines and a rule; the first block starts with one
        // newline and later blocks with two, leaving a blank line between blocks.
        String nome_sistema = new String();
        String nome_unidade = new String();
        String nome_equipamento_calibracao =  new String();
        String tag_equipamento_calibracao =  new String();
        String nome_sensor_calibracao =  new String();
        String periodicidade = new String();
        String data_hora_ultima_calibracao = new String();

        String titulo = new String();
        String mensagem = new String();

        for (Calibracao calibracao : listaCalibracoes)
        {
            if(calibracao.getCalendarDay().equals(date))
            {
                if(!mensagem.equals("")) //Se não for a primeira, eu acrescento a linha
                {
                    mensagem += "\n\n";
                }
                else //se for a primeira, eu acrescento só o texto sem linha
                {
                    mensagem += "\n";
                }

                nome_sistema =  calibracao.getNome_sistema();
                nome_unidade =  calibracao.getNome_unidade();
                nome_equipamento_calibracao =  calibracao.getNome_equipamento();
                tag_equipamento_calibracao =  calibracao.getTag_equipamento();
                nome_sensor_calibracao =  calibracao.getNome_sensor();
                data_hora_ultima_calibracao = calibracao.getData_hora();
                periodicidade = calibracao.getPeriodicidade();

                mensagem += nome_sistema + "\n";
                mensagem += nome_unidade + "\n";
                mensagem += nome_equipamento_calibracao + "\n";
                mensagem += tag_equipamento_calibracao + "\n";
                mensagem += nome_sensor_calibracao + "\n";
                mensagem += "Última calibração: " + data_hora_ultima_calibracao + "\n";
                mensagem += "Periodicidade: " + periodicidade + " meses" + "\n";
                mensagem += "___________________________________";
            }
        }

        // Days without a calibration show nothing. A day before today counts as overdue; today and
        // later days count as due. Both lists are filled from the same reply, so a listed day
        // always has at least one block in the message.
        if(listaDatasCalibracoes.contains(date))
        {
            //Lógica de trocar o título da caixa pela data a vencer ou vencida
            if(date.isBefore(CalendarDay.today()))
            {
                titulo = "Calibração de sensores vencidas";
            }
            else
            {
                titulo = "Calibração de sensores à vencer";
            }

            // The positive button opens the client's pending-calibrations report in TelaWebView
            // with the pdf flag set; OK only closes the dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(titulo)
                    .setMessage(mensagem)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Mais detalhes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Intent calibracoes_pdf_activity = new Intent(getActivity(), TelaWebView.class);
                            Bundle b = new Bundle();
                            b.putBoolean("pdf", true);
                            calibracoes_pdf_activity.putExtras(b);
                            calibracoes_pdf_activity.putExtra("website_address", Dominio.getHOST()+"/verificacoes/pushCalibracoesPendentes/"+string_id_cliente);
                            startActivity(calibracoes_pdf_activity);
                        }
                    })
                    .setNegativeButton("OK", null)
                    .show();
        }
    }

    //Solicita ao servidor os dados para preencher a página ao acessar a home
    private void solicitaDados()
    {
        // Without an active, connected network only a toast is shown: no request is sent and no
        // loading bar opens.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected())
        {
            try {
                String id_usuario = usuario_logado.getString("id");

                //Monta a url para a busca dos dados
                url = Dominio.getHOST()+"/mobile/getDadosIndexMobile/";
                parametros = "id_usuario="+id_usuario;

                //Executa a requisição ao servidor
                carregaDadosIndexMobile carregaDados = new carregaDadosIndexMobile();
                // url and parametros go to execute as arguments, so this task keeps the values it
                // was started with even if enviarSugestao later overwrites the fields.
                carregaDados.execute(url, parametros);

                // Opened after the task starts; every branch of
                // carregaDadosIndexMobile.onPostExecute closes it while the screen is shown.
                androidSystemUtil.exibeLoadingBar(getActivity());

            } catch (JSONException e) {
            }

        }
        else
        {
            Toast.makeText(getActivity(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }

    //Codifica um valor para uso nos parâmetros do formulário
    private static String codifica(String valor)
    {
        // String.valueOf turns a null argument into the text null before encoding. URLEncoder
        // applies form encoding, so a space becomes + and an ampersand becomes %26, which keeps a
        // message from splitting the body into extra parameters. Every Java platform must support
        // UTF-8, so the catch returns the raw text only in theory.
        try
        {
            return URLEncoder.encode(String.valueOf(valor), "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            return String.valueOf(valor);
        }
    }

    private void enviarSugestao()
    {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected())
        {
            try
            {
                String id_usuario = usuario_logado.getString("id");

                //Monta a url para o envio da mensagem de contato
                url = Dominio.getHOST()+"/contato/envia_contato";
                // Each value is encoded on its own and the pairs are joined with &; a name A B,
                // for example, is sent as nome_contato=A+B.
                parametros = "nome_contato="+codifica(nome_contato)+"&email_contato="+codifica(email_contato)+"&mensagem_contato="+codifica(mensagem_contato);

                //Executa a requisição ao servidor
                showResultMsg sendPostReqAsyncTask = new showResultMsg();
                sendPostReqAsyncTask.execute(url, parametros);

                // Closed in every branch of showResultMsg.onPostExecute while the screen is shown.
                androidSystemUtil.exibeLoadingBar(getActivity());

            } catch (JSONException e) {
            }

        }
        else
        {
            Toast.makeText(getActivity(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }

    private void solicitaCountAlarmes()
    {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected())
        {
            try {
                String id_cliente = usuario_logado.getString("id_cliente");

                //Monta a url para a busca dos dados
                url2 = Dominio.getHOST()+"/alarmes/countAlarmePorDia";
                // Only the url goes to execute; countAlarmes reads parametros2 from the field when
                // it runs, so the field is set first.
                parametros2 = "id_cliente="+id_cliente;

                //Executa a requisição ao servidor
                countAlarmes countAlarmes = new countAlarmes();
                countAlarmes.execute(url2);

            } catch (JSONException e) {

                System.out.println("erro");
            }

        }
        else
        {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts params[1] as the body to params[0] off the main thread, then writes the alarm count
     * and the equipment ratio into the two panels.
     */
    private class carregaDadosIndexMobile extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String URL = params[0];

            // Fazendo uma requisição e pegando a resposta como string:
            String jsonStr = Conexao.postDados(URL, params[1]);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result)
        {
        // the screen was closed before the reply
        if (getActivity() == null) return;
        // A null result means Conexao.postDados got no response. Every branch below closes the
        // loading bar opened by solicitaDados.
        if (result != null)
        {
            try {
                JSONObject resultServidor = new JSONObject(result);

                // All three keys must be present; if one is missing the catch below still closes
                // the loading bar but the old counts stay on screen.
                String equipamentos_totais_usuario = resultServidor.getString("equipamentos_totais_usuario");
                String equipamentos_ligados_usuario = resultServidor.getString( "equipamentos_ligados_usuario");
                String alarmes_usuario = resultServidor.getString("alarmes_usuario");

                valor_indice_alarmes.setText(alarmes_usuario);
                // Shown as on/total: 3 equipment on out of 10 reads 3/10.
                valor_indice_equipamentos.setText(equipamentos_ligados_usuario+"/"+equipamentos_totais_usuario);

                androidSystemUtil.fechaLoadingBar(getActivity());

            } catch (JSONException e)
            {
                androidSystemUtil.fechaLoadingBar(getActivity());
                e.printStackTrace();
            }
        } else {
            androidSystemUtil.fechaLoadingBar(getActivity());
            Toast.makeText(getActivity(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
        }
        }
    }


    /**
     * Fetches per-day alarm counts for the client and turns them into bar entries for
     * carregaAlarmeChart.
     */
    private class countAlarmes extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String URL = params[0];

            // Fazendo uma requisição e pegando a resposta como string:
            String jsonStr = Conexao.postDados(URL, parametros2);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result != null)
            {
                try {

                    // The reply is a JSON array with one object per day holding count, data_hora
                    // and dia; an empty array gives an empty data set.
                    JSONArray arrayJson = new JSONArray(result);

                    ArrayList<BarEntry> yVals = new ArrayList<>();

                    yVals.clear();

                    for (int i = 0; i < arrayJson.length(); ++i)
                    {
                        JSONObject elemento = arrayJson.getJSONObject(i);

                        String count = elemento.getString("count");
                        String data_hora = elemento.getString("data_hora");
                        String dia = elemento.getString("dia");

                        // dia is read as dd/MM/yyyy. SimpleDateFormat is lenient by default, so an
                        // out-of-range day such as 32 rolls into the next month rather than
                        // failing.
                        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        String data = null;

                        try
                        {
                            Date date = df.parse(dia);
                            // For a day whose local midnight is 1600000000000 ms, the x value is
                            // 1600000000 + 43200 = 1600043200 seconds.
                            long epoch = date.getTime();
                            // Epoch milliseconds are divided by 1000, so x values are whole
                            // seconds. The day is parsed in the device's default time zone and
                            // the bar sits at its midday.
                            data = String.valueOf(epoch/1000 + 43200);
                        } catch (ParseException e)
                        {
                            e.printStackTrace();
                        }

                        // A float holds whole numbers exactly only up to 2^24 (16777216). Epoch
                        // values around 1.7e9 are rounded to a multiple of 128 seconds, which
                        // moves a midday by minutes but never into another day.
                        yVals.add(new BarEntry(Float.parseFloat(data), Float.parseFloat(count)));

                        // Only the first element sets the reference; it must be set before
                        // carregaAlarmeChart runs after the loop, since the axis formatter is
                        // built from it there.
                        if(i == 0)
                        {
                            timestamp_referencia = Float.parseFloat(data_hora);
                        }


                    }

                    carregaAlarmeChart(yVals);

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one single-colour bar data set from the entries, replaces the chart data and sets up
     * touch, zoom and axes. The x values are seconds, as built in countAlarmes.
     */
    private void carregaAlarmeChart(ArrayList<BarEntry> data)
    {

        BarDataSet set1;

        set1 = new BarDataSet(data, "DataSet 1");
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setValueTextColor(Color.BLACK);
        set1.setDrawValues(true);
        set1.setHighlightEnabled(true);

        BarData barData = new BarData(set1);

        barData.setHighlightEnabled(true);

        // Bar width is in x units, here seconds: 38000 s is about 10.6 hours against 86400 s
        // between neighbouring days, leaving a gap of about 13.4 hours between bars.
        barData.setBarWidth(38000F);

        // setData replaces whatever the chart held before, so a refresh redraws the bars instead
        // of adding to them.
        alarmeBarChart.setData(barData);

        alarmeBarChart.setPinchZoom(true);
        alarmeBarChart.animateX(1500);

        alarmeBarChart.setDescription(null);
        alarmeBarChart.setTouchEnabled(true);
        alarmeBarChart.setDragDecelerationFrictionCoef(0.9f);
        alarmeBarChart.setDragEnabled(true);
        alarmeBarChart.setScaleEnabled(true);
        alarmeBarChart.setDrawGridBackground(false);
        alarmeBarChart.setHighlightPerDragEnabled(true);
        alarmeBarChart.setNoDataText("Sem dados disponíveis nas últimas 24h");

        Legend l = alarmeBarChart.getLegend();
        l.setEnabled(false);

        XAxis xAxis = alarmeBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(Color.rgb(0, 0, 0));
        xAxis.setCenterAxisLabels(true);
        // Granularity 100 keeps axis labels at least 100 seconds apart when zoomed in.
        xAxis.setGranularity(100f);
        xAxis.setGranularityEnabled(true);
        xAxis.setDrawLabels(true);


        // Count values are labelled on the left axis only.
        alarmeBarChart.getAxisLeft().setDrawLabels(true);
        alarmeBarChart.getAxisRight().setDrawLabels(false);

        // The formatter is given timestamp_referencia but does not add it: the x values are
        // already absolute seconds.
        xAxis.setValueFormatter(new DataAxisValueFormatter((long) timestamp_referencia));
        // Passing true forces exactly seven labels spread evenly over the visible range, so labels
        // need not line up with bar days.
        xAxis.setLabelCount(7, true);

    }

    //Lista todas as calibrações de sensores do cliente logado e coloca no calendário.
    private void solicitaCalibracoes()
    {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected())
        {
            try {
                String id_cliente = usuario_logado.getString("id_cliente");

                //Monta a url para a busca dos dados
                url3 = Dominio.getHOST()+"/verificacoes/getCalibracoes";
                // getCalibracoes reads parametros3 from the field when it runs, so the field is
                // set before execute.
                parametros3 = "id_cliente="+id_cliente;

                //Executa a requisição ao servidor
                getCalibracoes getCalibracoes = new getCalibracoes();
                getCalibracoes.execute(url3);

            } catch (JSONException e) {
            }
        }
        else
        {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Loads every sensor calibration of the client, rebuilds both calibration lists and adds
     * decorators to the calendar.
     */
    private class getCalibracoes extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String URL = params[0];

            // Fazendo uma requisição e pegando a resposta como string:
            String jsonStr = Conexao.postDados(URL, parametros3);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            if (result != null)
            {
                try {

                    JSONArray arrayJson = new JSONArray(result);

                    String nome_sistema = new String();
                    String nome_unidade= new String();
                    String nome_equipamento_calibracao =  new String();
                    String tag_equipamento_calibracao =  new String();
                    String nome_sensor_calibracao =  new String();
                    String data_calibracao =  new String();
                    String data_hora_ultima_calibracao = new String();
                    String periodicidade = new String();

                    // Both lists are emptied before refilling, so a reply replaces the earlier
                    // data instead of adding to it.
                    listaCalibracoes.clear();
                    listaDatasCalibracoes.clear();
                    listaDatasCalibracoes = new ArrayList<>();

                    for (int i = 0; i < arrayJson.length(); i++)
                    {
                        JSONObject elemento = arrayJson.getJSONObject(i);

                        // getString throws if any key is missing; the loop then ends in the catch
                        // below, the entries read so far stay in the lists and no decorator is
                        // added.
                        nome_sistema = elemento.getString("nome_sistema");
                        nome_unidade = elemento.getString("nome_unidade");
                        nome_equipamento_calibracao = elemento.getString("nome_equipamento");
                        tag_equipamento_calibracao = elemento.getString("tag_equipamento");
                        nome_sensor_calibracao = elemento.getString("nome_sensor");
                        data_calibracao = elemento.getString("data_calibracao");
                        data_hora_ultima_calibracao = elemento.getString("data_hora");
                        periodicidade = elemento.getString("periodicidade");

                        Calibracao calibracao = new Calibracao();

                        calibracao.setNome_sistema(nome_sistema);
                        calibracao.setNome_unidade(nome_unidade);
                        calibracao.setNome_equipamento(nome_equipamento_calibracao);
                        calibracao.setTag_equipamento(tag_equipamento_calibracao);
                        calibracao.setNome_sensor(nome_sensor_calibracao);
                        calibracao.setData_calibracao(data_calibracao);
                        calibracao.setData_hora(data_hora_ultima_calibracao);
                        calibracao.setPeriodicidade(periodicidade);

                        // data_calibracao is expected as dd/MM/yyyy: parts[0] is the day, parts[1]
                        // the month (1-12; CalendarDay.from takes it 0-based), parts[2] the year.
                        String[] parts = data_calibracao.split("/");

                        // A value 05/03/Y splits into 05, 03 and Y, and becomes from(Y, 2, 5).
                        CalendarDay day = CalendarDay.from(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0])); //Converte a string para CalendarDay
                        calibracao.setCalendarDay(day);

                        listaCalibracoes.add(calibracao);

                        // Several calibrations on one day add a single entry, so the decorator and
                        // the contains checks see each day once.
                        if(!listaDatasCalibracoes.contains(day))
                        {
                            listaDatasCalibracoes.add(day); //Coloca a data da calibração na lista de datas do calendário
                        }

                    }

                    // Decorators are added to the calendar, not replaced, each time a reply is
                    // handled.
                    calendario.addDecorator(new CalendarEventDecorator(listaDatasCalibracoes));

                    //Se houver alguma calibração marcada para o dia atual, adiciona um decorator extra
                    if(listaDatasCalibracoes.contains(CalendarDay.today()))
                    {
                        calendario.addDecorator(new CalendarEventDecorator());
                    }

                    //Decora a data de hoje
                    calendario.addDecorator(new CalendarTodayDecorator(getContext()));

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //Faz o envio da mensagem para a página de contato no servidor
    private class showResultMsg extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            // params[0] is the contact URL and params[1] the encoded form body built by
            // enviarSugestao.
            String url = params[0];

            // Fazendo uma requisição e pegando a resposta como string:
            String jsonStr = Conexao.postDados(url, params[1]);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            // The server's mensagem text is shown and the text box is cleared only for a
            // well-formed reply; a reply without mensagem closes the loading bar and leaves the
            // typed text in place.
            String mensagem_servidor="";

            if (result != null) {
                try {
                    JSONObject resultServidor = new JSONObject(result);
                    mensagem_servidor = resultServidor.getString("mensagem");

                    Toast.makeText(getActivity().getApplicationContext(), mensagem_servidor, Toast.LENGTH_LONG).show();

                    mensagem_suporte.setText("");

                    androidSystemUtil.fechaLoadingBar(getActivity());

                } catch (JSONException e) {
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    e.printStackTrace();
                }
            } else {
                androidSystemUtil.fechaLoadingBar(getActivity());
                Toast.makeText(getActivity(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }
    }

}
