/*
 * Shows one unit's details: its name, client, system and alarm count, its equipment in a list and
 * its unit-level sensors in a one-row grid, all filled from one POST reply. onCreateView reads the
 * logged-in user JSON and the unit id from the arguments, wires the views and calls solicitaDados.
 * solicitaDados stores the request in the url and parametros fields and runs carregaEquipamentos,
 * whose onPostExecute parses the reply on the UI thread, refills listaEquipamento and listaSensor
 * in place and notifies both adapters. Taps on list items, grid items and the alarm area pass a
 * Bundle with the user JSON and an id to the equipment or sensor library screens. The report icon
 * opens a date-range picker; onDateSet builds a PDF report URL and hands it to DownloadTask once
 * write-storage permission is held, or after onRequestPermissionsResult grants it.
 */
package drome.vitae.drome.Unidade;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Conexao;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.DownloadTask;
import drome.vitae.drome.Equipamentos.Equipamento;
import drome.vitae.drome.Equipamentos.Equipamentos_library;
import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.QrCodeScanner.TelaQrCodeScanner;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.Sensor;
import drome.vitae.drome.Sensores.Sensores_library;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener so the range picker opened from the report icon reports its chosen
 * range back to onDateSet.
 */
public class TelaDetalheUnidade extends Fragment implements DatePickerDialog.OnDateSetListener{

    private View rootView;
    private ListView listView;
    private List<Equipamento> listaEquipamento;
    private List<Sensor> listaSensor;
    private EquipamentoUnidadeListAdapter adapter;
    private GridView gridViewSensoresUnidade;
    private SensoresUnidadeListAdapter sensoresUnidadeAdapter;
    /**
     * Holds the running sum of per-equipment alarm counts during a load, then their average, which
     * is copied to the list adapter; reset to 0 at the start of each load.
     */
    public float media_alarmes = 0;
    AndroidSystemUtil androidSystemUtil;
    private String url;
    private String id_unidade;
    /**
     * Written by solicitaDados before the task starts; doInBackground reads this field on the
     * worker thread.
     */
    private String parametros;
    private TextView qnt_alarme_unidade;
    private TextView cliente_unidade;
    private TextView sistema_unidade;
    private TextView nome_unidade;
    private TextView empty_equipamentos_unidade;
    private TextView empty_sensores_unidade;
    Equipamentos_library equipamentosLibrary;
    Sensores_library sensores_library;
    private RelativeLayout layout_alarmes_unidade;
    /**
     * Parsed from usuario_logado_json; its "id" is sent as id_usuario, while the raw string is
     * what every next screen receives.
     */
    private JSONObject usuario_logado;
    private String usuario_logado_json;
    private TextAwesome iconeRelatorioUnidade;
    /**
     * Kept in fields so onRequestPermissionsResult can start the same download after the
     * permission dialog returns.
     */
    private String downloadURL;
    private String downloadFileName;

    //Controle do pull to refresh
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Report bounds as Unix seconds in text form, set by onDateSet.
     */
    private String timestamp_inicial;
    private String timestamp_final;

    //Quando Cliques em soliciar dados esta fun com ele exibe a barra de progresso até chegar os dados.
    // Quando finaliza ele fecha a barra de progresso fechaLoadingBar()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained view means the fragment is being shown again; the old view and its data are
        // reused and no new request is made.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.tela_detalhe_unidade, container, false);
        // Without this, the refresh and QR code menu actions would not reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        //Instancia a classe com msg do android
        androidSystemUtil = new AndroidSystemUtil();
        equipamentosLibrary = new Equipamentos_library(getActivity());
        sensores_library = new Sensores_library(getActivity());
        layout_alarmes_unidade = (RelativeLayout) rootView.findViewById(R.id.layout_flag_alarme_unidade);

        //Recuperando os parâmetros e convertendo pra JSON para ser utilizado construir um usuário
        Bundle args = getArguments();

        // With no arguments only the bare layout is returned: no view is bound and no data is
        // requested.
        if (args != null)
        {
            usuario_logado_json = args.getString("usuario_logado_json");
            id_unidade = args.getString("id_unidade");

            try {
                // Parsed first because solicitaDados needs the user id; a malformed string jumps
                // to the catch before any listener is set.
                usuario_logado = new JSONObject(usuario_logado_json);

                listaEquipamento = new ArrayList<Equipamento>();
                // Adapters start on empty lists; the same list objects are later cleared and
                // refilled in place, so the adapters see new data after notifyDataSetChanged.
                adapter = new EquipamentoUnidadeListAdapter(getActivity().getApplicationContext(), listaEquipamento);

                listaSensor = new ArrayList<Sensor>();
                sensoresUnidadeAdapter = new SensoresUnidadeListAdapter(getActivity().getApplicationContext(), listaSensor);

                gridViewSensoresUnidade = (GridView) rootView.findViewById(R.id.sensores_unidade_gridview);
                gridViewSensoresUnidade.setAdapter(sensoresUnidadeAdapter);

                //Instanciando empty text
                empty_sensores_unidade = (TextView) rootView.findViewById(R.id.empty_sensores_unidade);
                empty_equipamentos_unidade = (TextView) rootView.findViewById(R.id.empty_equipamentos_unidade);
                nome_unidade = (TextView) rootView.findViewById(R.id.nome_unidade);
                cliente_unidade = (TextView) rootView.findViewById(R.id.cliente_unidade);
                sistema_unidade = (TextView)rootView.findViewById(R.id.sistema_unidade);
                qnt_alarme_unidade = (TextView) rootView.findViewById(R.id.txt_qnt_alarme_unidade);
                iconeRelatorioUnidade = (TextAwesome)rootView.findViewById(R.id.icone_relatorio_unidade);

                iconeRelatorioUnidade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens with yesterday to today preselected.
                        Calendar now_menos_um = Calendar.getInstance();
                        now_menos_um.add(Calendar.DATE,-1);

                        Calendar now = Calendar.getInstance();
                        DatePickerDialog dpd = DatePickerDialog.newInstance(TelaDetalheUnidade.this, now_menos_um.get(Calendar.YEAR), now_menos_um.get(Calendar.MONTH), now_menos_um.get(Calendar.DAY_OF_MONTH), now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                        dpd.setAutoHighlight(true);
                        Calendar calendar_minimo = Calendar.getInstance();
                        // Selectable days run from two months back to tomorrow.
                        calendar_minimo.add(Calendar.MONTH, -2);

                        dpd.setMinDate(calendar_minimo);

                        Calendar calendar_maximo = Calendar.getInstance();
                        calendar_maximo.add(Calendar.DAY_OF_YEAR, 1);

                        dpd.setMaxDate(calendar_maximo);

                        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
                    }
                });

                //Obtem referência para listView layout
                listView = (ListView) rootView.findViewById(R.id.list_equipamentos_unidade);

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item is taken from the adapter, so the position follows
                        // listaEquipamento order.
                        String id_equipamento = ((Equipamento) parent.getAdapter().getItem(position)).getId();
                        Bundle b = new Bundle();
                        b.putString("usuario_logado_json",usuario_logado_json);
                        b.putString("id_equipamento",id_equipamento);
                        equipamentosLibrary.tela_detalhes_equipamento(b);
                    }
                });

                gridViewSensoresUnidade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String id_sensor = ((Sensor) parent.getAdapter().getItem(position)).get_sensor_id();
                        Bundle b = new Bundle();
                        b.putString("usuario_logado_json",usuario_logado_json);
                        b.putString("id_sensor",id_sensor);
                        sensores_library.tela_detalhes_sensor(b);
                    }
                });


                layout_alarmes_unidade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle b = new Bundle();
                        b.putString("id_unidade",id_unidade);
                        b.putString("usuario_logado_json",usuario_logado_json);
                        // The alarms screen gets the unit id, not an equipment id.
                        equipamentosLibrary.tela_alarmes_equipamento(b);
                    }
                });


                //Recupera dados do banco
                solicitaDados();
            } catch (JSONException e) {
                //Fechando a barra de progresso
                androidSystemUtil.fechaLoadingBar(getActivity());
                e.printStackTrace();
            }
        }
        return rootView;
    }

   @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {

        // Picker months are zero-based like Calendar.MONTH, so month index 0 becomes 1; day 5 with
        // month index 2 gives "5/3/" plus the year, which dd/MM/yyyy still parses with single
        // digits.
        String data_inicial = dayOfMonth+"/"+(++monthOfYear)+"/"+year;
        String data_final = dayOfMonthEnd+"/"+(++monthOfYearEnd)+"/"+yearEnd;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(data_inicial);
            endDate = sdf.parse(data_final);

            // A same-day range passes, since before() is false for equal dates.
            if(endDate.before(startDate))
            {
               Toast.makeText(getActivity().getApplicationContext(), "A data inicial deve ser menor que a data final", Toast.LENGTH_LONG).show();
            }
            else
            {
                // getTime() is in milliseconds, so dividing by 1000 gives Unix seconds, then 10800
                // seconds (three hours) are subtracted: 1,000,000,000,000 ms becomes 1,000,000,000
                // - 10,800 = 999,989,200. Both dates parse to midnight, so the end bound is the
                // start of the last chosen day.
                String ts_inicio = String.valueOf((startDate.getTime() / 1000) - 10800);
                String ts_final = String.valueOf((endDate.getTime() / 1000) - 10800);

                timestamp_inicial = ts_inicio;
                timestamp_final = ts_final;

                //"/unidades/relatorio/{id_unidade}/{data_inicial}/{data_final}/{equipamentos}"
                downloadURL = Dominio.getHOST() + "/unidades/relatorio/"+id_unidade+"/"+timestamp_inicial+"/"+timestamp_final+"/true";
                downloadFileName = "Relatório.pdf";

                // Request a permissão para WRITE_EXTERNAL_STORAGE
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // With the permission already held the download is handed off at once; otherwise
                // the request below defers it to onRequestPermissionsResult, which reads the
                // stored fields.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    //Está tudo ok e você tem permissão
                    new DownloadTask(getActivity(), downloadURL, downloadFileName);
                }
                else {
                    // Request code 1 must match the case handled in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }

        } catch (ParseException e) {
            // A date that fails to parse is only logged; the user sees nothing.
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; any other code is ignored.
        switch (requestCode) {
            case 1: {
                // Se a requisicão é cancelada, o array de resultados (grantResults) esta vazio
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Você recebeu a permissão. Execute o download. :)
                    new DownloadTask(getActivity(), downloadURL, downloadFileName);

                } else {
                   Toast.makeText(getActivity().getApplicationContext(),"Acesso negado. Não foi possível gerar relatório.",Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            case R.id.action_refresh:
                // Refresh reruns the whole load, clearing and refilling both lists.
                solicitaDados();
                return true;
            case R.id.action_qr_code:
                // The QR scanner gets the same user JSON the other screens receive.
                Intent intent = new Intent(getActivity(),TelaQrCodeScanner.class);
                intent.putExtra("usuario_logado_json",usuario_logado_json);
                startActivity(intent);

                return true;
        }

        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void solicitaDados(){

        //Verifica conexão
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Without an active connected network only a toast is shown and the data already on screen
        // stays.
        if (networkInfo != null && networkInfo.isConnected())
        {
            try {

                // A user JSON without "id" throws JSONException here, which closes the loading
                // bar.
                String id_usuario = usuario_logado.getString("id");
                //Solicita direto da API o JSON
                //Cria parâmetros
                url = Dominio.getHOST()+"/unidades/getById";

                // Form-encoded body, e.g. "id_usuario=7&id_unidade=12". It must be set before
                // execute because doInBackground reads the field, not an argument; the loading bar
                // shown after the task is queued is closed by onPostExecute on success, parse
                // error or empty reply.
                parametros = "id_usuario=" + id_usuario+ "&id_unidade="+id_unidade;

                //Executa postDados em outra thread
                new carregaEquipamentos().execute(url);
                //Exibindo loading bar
                androidSystemUtil.exibeLoadingBar(getActivity());
            } catch (JSONException e) {
                //Fechando a barra de progresso
                androidSystemUtil.fechaLoadingBar(getActivity());
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Empties the shared equipment list and notifies its adapter, so the list shows nothing until
     * the refill is notified.
     */
    private void limpaListView(){
        listaEquipamento.clear();
        adapter.notifyDataSetChanged();
    }
    /**
     * doInBackground returns the raw reply text or null; onPostExecute does all parsing and view
     * updates on the UI thread, writing into the fragment's lists and views.
     */
    private class carregaEquipamentos extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Conexao vai conectar com a API e solicitar dados "passa por parâmetro o endereço destino e o parâmetro do post"
            return Conexao.postDados(urls[0], parametros);
        }

        @Override
        protected void onPostExecute(String resultado){
            // the screen was closed before the reply
            if (getActivity() == null) return;

            // A null reply means the server gave no answer and is handled by the toast in the else
            // branch.
            if (resultado != null) {
                //Esse método capta o resultado do resultado JSON
                try {
                    // The equipment list is emptied before parsing, so a reply that fails to parse
                    // keeps only the equipment read before the failure.
                    limpaListView();
                    //A média é recalculada a cada carga
                    media_alarmes = 0;

                    //Instancia um objeto JSON e recebe a string resultante
                    JSONObject jsonObj = new JSONObject(resultado);
                    //Recuperando dados
                    jsonObj.getString("id");
                    // The id lookup just above is discarded; it only requires the key to exist,
                    // throwing JSONException otherwise.
                    String nome_unidade = jsonObj.getString("nome");
                    String cliente_unidade = jsonObj.getString("nome_cliente");
                    String nome_sistema = jsonObj.getString("nome_sistema");

                    //Settando dados no View
                    nome_unidade = "(#"+TelaDetalheUnidade.this.id_unidade+") "+nome_unidade;
                    // The locals shadow the view fields, hence the TelaDetalheUnidade.this prefix;
                    // unit id 12 and name X show as "(#12) X".
                    TelaDetalheUnidade.this.nome_unidade.setText(nome_unidade);
                    TelaDetalheUnidade.this.cliente_unidade.setText(cliente_unidade);
                    TelaDetalheUnidade.this.sistema_unidade.setText(nome_sistema);

                    // Read as text and reparsed, so the value works whether it arrives as a JSON
                    // array or as a string holding one.
                    String equipamentos_unidade = jsonObj.getString("equipamentos");
                    JSONArray equipamentos  = new JSONArray(equipamentos_unidade);
                    int total_equipamentos = equipamentos.length();

                    // An empty array only shows the empty text, since the list was already cleared
                    // above.
                    if(total_equipamentos > 0){
                        empty_equipamentos_unidade.setVisibility(View.GONE);
                        //Percorre o array e instancia um objeto a ser adicionado no adapter
                        for(int i = 0 ;i<equipamentos.length();i++){

                            Equipamento e = new Equipamento();

                            JSONObject c = equipamentos.getJSONObject(i);

                            // DOM do JSON
                            String id_equipamento = c.getString("id");
                            String nome_equipamento = c.getString("nome");
                            String status = c.getString("status");
                            String detalhes = c.getString("tag_identificacao");
                            String localidade = c.getString("nome_sistema");
                            String id_unidade = c.getString("id_unidade");
                            String unidade = c.getString("nome_unidade");
                            String sensores_equipamento = c.getString("sensores");
                            String cor = c.getString("cor");

                            //Add no adapter
                            //Isso deveria ser por construct
                            e.setId(id_equipamento);
                            e.setNome_equipamento(nome_equipamento);
                            // An empty identification tag is shown as "Sem Identificação".
                            detalhes = (detalhes.isEmpty()) ? "Sem Identificação" : detalhes;
                            e.setDetalhes_equipamento(detalhes);
                            // Joins system and unit names, e.g. "S - U".
                            e.setLocalidade_equipamento(localidade + " - "+unidade);
                            e.setIcones_status(R.mipmap.ic_toys_black_24dp);
                            e.setStatus_equipamento(status);
                            e.setUnidade_equipamento(unidade);
                            e.setId_unidade_equipamento(Long.valueOf(id_unidade));
                            // Starts at "0"; the sensor loop below may raise it to "1".
                            e.setStatus_alarme("0");
                            e.setSensores(new ArrayList<Sensor>());
                            e.setCor(cor);

                            // The equipment's sensors are reparsed from text the same way as the
                            // equipment array.
                            JSONArray sensores = new JSONArray(sensores_equipamento);
                            for(int ii=0; ii < sensores.length();ii++){

                                Sensor sen = new Sensor();
                                JSONObject cc = sensores.getJSONObject(ii);

                                // org.json returns the text "null" for a JSON null, hence the
                                // string comparisons here and below. One sensor with alarms marks
                                // the equipment; a later one without does not unmark it.
                                String possui_alarme = cc.getString("quantidade_alarmes");
                                if( !possui_alarme.equals("null"))
                                    e.setStatus_alarme("1");
                                else if (!e.getStatus_alarme().equals("1"))
                                    e.setStatus_alarme("0");

                                String ultimo_dado = cc.getString("ultimo_dado");
                                String icone_sensor = "";
                                String unidade_sensor = "";
                                // A reading such as "23.456" is formatted with %.2f in the default
                                // locale to "23.46", and the unit is appended after it.
                                if(!ultimo_dado.equals("null"))
                                {
                                    //Sensor - add ultimo dado com unidade
                                    sen.setUltimo_dado_sensor(String.format("%.2f", Float.valueOf(cc.getString("ultimo_dado"))));
                                    //Sensor - Icone
                                    icone_sensor = cc.getString("icone");
                                    // Drops the first three characters and turns hyphens into
                                    // underscores, so "xx-arrow-up" becomes "arrow_up"; a string
                                    // shorter than three characters throws
                                    // StringIndexOutOfBoundsException.
                                    icone_sensor = icone_sensor.substring(3,icone_sensor.length()).replaceAll("-","_");
                                    sen.setIcone_sensor(icone_sensor);
                                    unidade_sensor = cc.getString("unidade");
                                    sen.setUltimo_dado_sensor(sen.getUltimo_dado_sensor() + unidade_sensor);
                                    sen.setGrandeza_sensor(cc.getString("grandeza"));
                                }
                                else
                                {
                                    // A sensor with no last reading is added as a null entry, so
                                    // indexes still match the reply's sensor array.
                                    sen = null;
                                }
                                e.getSensores().add(sen);

                            }
                            // The equipment-level count must be integer text; it is added to
                            // media_alarmes for the average.
                            int quantidade_alarmes = Integer.valueOf(c.getString("quantidade_alarmes"));
                            //Add quantidade de alarmes do equipamento
                            e.setQuantidade_alarme(quantidade_alarmes);
                            media_alarmes = media_alarmes + quantidade_alarmes;
                            listaEquipamento.add(e);
                        }
                    } else {
                        empty_equipamentos_unidade.setVisibility(View.VISIBLE);
                    }


                    //Obtendo a quantidade de alarmes da unidade
                    String quantidade_alarmes_unidade = jsonObj.getString("quantidade_alarmes");
                    // The unit's total is shown as received text.
                    qnt_alarme_unidade.setText(quantidade_alarmes_unidade);

                    // "3" turns the text red, while "0" turns it the blue #2196F3.
                    if(Integer.valueOf(quantidade_alarmes_unidade) > 0)
                        qnt_alarme_unidade.setTextColor(Color.RED);
                    else
                        qnt_alarme_unidade.setTextColor(Color.parseColor("#2196F3"));

                    //Settando media alarmes
                    media_alarmes = media_alarmes / total_equipamentos;
                    // After the division above, counts of 2, 0 and 4 give 6 / 3 = 2.0, which the
                    // list adapter reads from its media_alarmes field.
                    adapter.media_alarmes = media_alarmes;

                    String sensores_unidade = jsonObj.getString("sensores");
                    JSONArray sensores  = new JSONArray(sensores_unidade);
                    int total_sensores = sensores.length();

                    if(total_sensores > 0){
                        empty_sensores_unidade.setVisibility(View.GONE);
                        // One column per sensor keeps them in a single row, so 4 sensors give 4
                        // columns.
                        gridViewSensoresUnidade.setNumColumns(sensores.length());
                        gridViewSensoresUnidade.setHorizontalScrollBarEnabled(true);

                        // Cleared here rather than at the start of the load, so a failure before
                        // this point leaves the previous sensors on screen.
                        listaSensor.clear();

                        for(int i = 0 ;i<sensores.length();i++){

                            Sensor s = new Sensor();
                            JSONObject c = sensores.getJSONObject(i);

                            // DOM do JSON
                            String ultimo_dado = c.getString("ultimo_valor");

                            String icone_sensor = "";
                            String unidade_sensor = "";
                            // The grid reads "ultimo_valor", unlike the per-equipment sensors'
                            // "ultimo_dado"; a missing reading shows as "-" followed by the unit.
                            if(!ultimo_dado.equals("null"))
                            {
                                //Sensor - add ultimo dado com unidade
                                s.setUltimo_dado_sensor(String.format("%.2f", Float.valueOf(c.getString("ultimo_valor"))));
                            }
                            else
                            {
                                s.setUltimo_dado_sensor("-");
                            }

                            // Icon, unit and quantity are read here even when the sensor has no
                            // reading.
                            icone_sensor = c.getString("icone");
                            icone_sensor = icone_sensor.substring(3,icone_sensor.length()).replaceAll("-","_");
                            s.setIcone_sensor(icone_sensor);
                            unidade_sensor = c.getString("unidade");
                            s.setUltimo_dado_sensor(s.getUltimo_dado_sensor() + unidade_sensor);
                            s.setGrandeza_sensor(c.getString("grandeza"));
                            s.setId_sensor(c.getString("id"));
                            // The last send time is kept as the text the reply holds.
                            s.setData_hora_ultimo_registro(c.getString("ultimo_registro_envio"));
                            listaSensor.add(s);
                        }
                    } else {
                        listaSensor.clear();
                        empty_sensores_unidade.setVisibility(View.VISIBLE);
                    }

                    //Fechando a barra de progresso
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    // Both adapters are notified only after every change, so each view redraws
                    // once per load.
                    adapter.notifyDataSetChanged();
                    sensoresUnidadeAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    //Fechando a barra de progresso
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    // A parse failure closes the bar and is only logged.
                    e.printStackTrace();
                }

            } else {
                //Fechando a barra de progresso
                androidSystemUtil.fechaLoadingBar(getActivity());
                // Conexao returned null, so the user is told the server did not answer.
                Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }

        }
    }
}
