/*
 * Shows the details of one piece of equipment and lets the user act on it. On first creation it
 * reads the logged-in user JSON and the equipment id from its arguments. It then POSTs for the
 * equipment details and for the last change of the alarm flag, and fills text views, an SVG image,
 * an action spinner, a setpoint grid and a sensor list from the replies. Three AsyncTask
 * subclasses post off the UI thread and write back into the fragment's shared fields (the two
 * lists, the alarm-flag info, mudaFlagAlarmes) in onPostExecute. User input drives further
 * requests: the alarm switch posts the new flag, and the action button confirms and runs the
 * chosen action. The report icon opens a date-range picker whose result builds a PDF download URL,
 * asking for storage permission first when it is not granted.
 */
package drome.vitae.drome.Equipamentos;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import drome.vitae.drome.Acoes_equipamentos.AcaoEquipamento;
import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Conexao;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.DownloadTask;
import drome.vitae.drome.Equipamentos.Setpoints.SetpointListAdapter;
import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.QrCodeScanner.TelaQrCodeScanner;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.Sensor;
import drome.vitae.drome.Sensores.SensorListAdapter;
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
 * Implements the range picker's callback, so the report dialog created in onCreateView reports its
 * two dates straight back to this fragment through onDateSet.
 */
public class TelaDetalheEquipamento extends Fragment implements DatePickerDialog.OnDateSetListener  {

    AndroidSystemUtil androidSystemUtil;
    Equipamentos_library equipamentosLibrary;
    Sensores_library sensores_library;
    /**
     * Cached after the first inflate, so a later onCreateView returns the same view with its
     * listeners and loaded data instead of rebuilding it and sending new requests.
     */
    private View rootView;
    private String usuario_logado_json, id_equipamento;
    private JSONObject usuario_logado;
    private TextView qnt_alarmes;
    private TextView nome_equipamento, tag_identificacao, cliente_equipamento, sistema_equipamento, unidade_equipamento, status_equipamento;
    private RelativeLayout tela_detalhe_equipamento, painel_sensores_equipamentos, painel_acoes_detalhes_equipamentos, painel_setpoints_detalhes_equipamentos, layout_alarmes_equipamento;
    private TextAwesome iconeInfoAlarme, iconeRelatorioEquipamento;
    Button botao_executa_acao;
    /**
     * url and parametros are overwritten by each request method; downloadURL and downloadFileName
     * survive between onDateSet and the permission callback so the same report can be downloaded
     * after the user grants access.
     */
    private String url, parametros, timestamp_inicial, timestamp_final, downloadURL, downloadFileName;
    private ListView listView;
    private ArrayList<Sensor> sensorArray;
    private SensorListAdapter sensorListAdapter;
    private GridView gridViewSetPoints;
    private ArrayList<Sensor> setPointsArray;
    private SetpointListAdapter setpointListAdapter;
    private Switch switch_flag_alarmes;
    /**
     * Starts false so that the first programmatic change of the switch arms it instead of posting
     * a flag change; from then on every change of the switch is sent to the server.
     */
    private Boolean mudaFlagAlarmes = false;
    /**
     * Parsed from the details reply and used to colour the alarm count, red above zero.
     */
    private int quantidade_alarme = 0;
    /**
     * Filled by respostaInfoAlarme; an empty name keeps the info icon from opening its dialog, and
     * the date is shown after the name in that dialog.
     */
    private String usuario_flag_alarme = "";
    private String data_hora_flag_alarme = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning the kept view skips every step below, so no listener is attached twice and no
        // request is repeated when the view is asked for again.
        if (rootView != null) {
            return rootView;
        }else {
            rootView = inflater.inflate(R.layout.tela_detalhe_equipamento, container, false);
        }
        // Needed for onOptionsItemSelected to receive the QR code and refresh menu items.
        setHasOptionsMenu(true);
        // definindo classes
        androidSystemUtil = new AndroidSystemUtil();
        equipamentosLibrary = new Equipamentos_library(getActivity());
        sensores_library = new Sensores_library(getActivity());
        // lista de sensores
        sensorArray = new ArrayList<>();
        // The adapters wrap the same list objects that onPostExecute clears and refills, so
        // notifyDataSetChanged is enough to redraw them after a reply.
        sensorListAdapter = new SensorListAdapter(getActivity().getApplicationContext(), sensorArray);
        listView = (ListView) rootView.findViewById(R.id.listview_sensores_equipamento);
        listView.setAdapter(sensorListAdapter);
        // grid de set points
        setPointsArray = new ArrayList<>();
        setpointListAdapter = new SetpointListAdapter(getActivity().getApplicationContext(), setPointsArray);
        gridViewSetPoints = (GridView)rootView.findViewById(R.id.set_points_gridview);
        gridViewSetPoints.setAdapter(setpointListAdapter);

        // layout do flag alarme e ícones de info e relatório
        layout_alarmes_equipamento = (RelativeLayout)rootView.findViewById(R.id.layout_flag_alarme);
        iconeInfoAlarme = (TextAwesome) rootView.findViewById(R.id.icone_info_alarme);
        iconeRelatorioEquipamento = (TextAwesome) rootView.findViewById(R.id.icone_relatorio_equipamento);
        Bundle args = getArguments();
        // Without arguments there is no equipment id, so the bare layout is returned before any
        // listener is attached and before any request is sent.
        if (args == null) {
            return rootView;
        }

        // id do equipamento selecionado, passado do clique do usuário
        this.usuario_logado_json = args.getString("usuario_logado_json");
        this.id_equipamento = args.getString("id_equipamento");
        try {
            // If the user JSON cannot be parsed the catch drops the error, neither request is sent
            // and the listeners below are still attached.
            this.usuario_logado = new JSONObject(usuario_logado_json);
            // solicita dados
            solicitaDados(
                    this.id_equipamento,
                    true
            );
            // Both requests write the shared url and parametros fields; each task gets its own
            // parametros with execute, so the next request cannot change its body.
            getInfoAlarme(this.id_equipamento);
        } catch (JSONException e) {
        }

        // mostra info sobre alterações no flag de alarme
        iconeInfoAlarme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens only once respostaInfoAlarme has stored a user name; before
                // that reply, or when the server had no name, a tap does nothing.
                if(TelaDetalheEquipamento.this.usuario_flag_alarme != ""){
                    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                    builder.setTitle("Info Alarme");
                    builder.setMessage("\nÚltimo usuário a alterar o Flag de Alarme:\n\n" + TelaDetalheEquipamento.this.usuario_flag_alarme + "\nem\n" + TelaDetalheEquipamento.this.data_hora_flag_alarme+ "h");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.show();
                    // The message view is looked up on the dialog that show returned and centred,
                    // so the name and time sit in the middle of the dialog.
                    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        });

        // mostra DatePickerDialog para seleção de intervalo do relatório
        iconeRelatorioEquipamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens with yesterday as start and today as end; for example, opened
                // on the 10th of a month it preselects the 9th to the 10th.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, -1);
                // data atual
                final Calendar c = Calendar.getInstance();

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        TelaDetalheEquipamento.this,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.setAutoHighlight(true);
                // data mínima é hoje - 2 meses
                Calendar minCal = Calendar.getInstance();
                // Days more than two months back are not selectable; with the maximum set below,
                // the range spans from two months ago to tomorrow.
                minCal.add(Calendar.MONTH, -2);
                datePickerDialog.setMinDate(minCal);

                // data máxima é amanhã
                c.add(Calendar.DAY_OF_YEAR, 1);
                datePickerDialog.setMaxDate(c);
                // The library dialog is shown through the activity's framework fragment manager
                // rather than this support fragment's own manager.
                datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
            }
        });

        // abre tela de alarmes do equipamento
        layout_alarmes_equipamento.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The alarms screen is opened by equipamentosLibrary with the same equipment id
                // and user JSON this screen received.
                Bundle args = new Bundle();
                args.putString( "id_equipamento", TelaDetalheEquipamento.this.id_equipamento );
                args.putString( "usuario_logado_json", TelaDetalheEquipamento.this.usuario_logado_json );
                equipamentosLibrary.tela_alarmes_equipamento(args);
            }
        });

        // listener para click em item da lista de sensores
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // The clicked item is a Sensor from sensorArray; only its id and the user JSON are
                // passed on to the sensor detail screen.
                Sensor itemValue = (Sensor) adapter.getAdapter().getItem(position);
                String id_sensor = itemValue.get_sensor_id();
                Bundle args = new Bundle();
                args.putString( "usuario_logado_json", TelaDetalheEquipamento.this.usuario_logado_json );
                args.putString( "id_sensor", id_sensor );
                sensores_library.tela_detalhes_sensor(args);
            }

        });

        this.botao_executa_acao = (Button) rootView.findViewById(R.id.botao_executar_acao);
        this.botao_executa_acao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Spinner spinner_acoes_equipamentos = (Spinner) rootView.findViewById(R.id.spinner_acoes_equipamentos);
                // Null when the spinner's adapter is empty, which happens when the details have
                // not loaded yet or the equipment has no actions.
                Object item = spinner_acoes_equipamentos.getSelectedItem();
                if(item != null){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Confirma?")
                            .setMessage("Você realmente deseja executar esta ação?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The spinner is read again when Yes is pressed, so the action
                                    // run is the one selected at confirmation time.
                                    AcaoEquipamento acaoEquipamento = (AcaoEquipamento) (((Spinner) rootView.findViewById(R.id.spinner_acoes_equipamentos)).getSelectedItem());
                                    String id_acao = acaoEquipamento.get_acao_id();
                                    // executarAcao receives the whole user object, not just its
                                    // id, together with the chosen action id.
                                    equipamentosLibrary.executarAcao(id_acao, usuario_logado);
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }else{
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            "Este equipamento não possui ação cadastrada",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });

        switch_flag_alarmes = (Switch) rootView.findViewById(R.id.switch_flag_alarmes);
        switch_flag_alarmes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change while unarmed is taken as the load setting the stored state, so it only
                // arms the flag and nothing is posted.
                if(TelaDetalheEquipamento.this.mudaFlagAlarmes){
                    if(isChecked){
                        // Sends "1" when switched on and "0" when switched off; false means no
                        // loading bar, so the reply's toast is the only feedback.
                        TelaDetalheEquipamento.this.changeFlagAlarmesEquipamento(TelaDetalheEquipamento.this.id_equipamento, "1", false);
                    }else{
                        TelaDetalheEquipamento.this.changeFlagAlarmesEquipamento(TelaDetalheEquipamento.this.id_equipamento, "0", false);
                    }
                }else{
                    TelaDetalheEquipamento.this.mudaFlagAlarmes = true;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        // The picker's months start at zero, hence the +1; month index 2 gives "/3/" in the text
        // that is parsed next.
        String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
        String endDate = dayOfMonthEnd + "/" + (monthOfYearEnd + 1) + "/" + yearEnd;
        // Parsing accepts the single-digit days and months built above, such as "5/3/..." against
        // dd/MM.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date d1 = sdf.parse(date);
            Date d2 = sdf.parse(endDate);
            // Equal start and end dates pass this check and give two equal timestamps in the URL.
            if(d2.before(d1)){
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        "A data inicial deve ser menor que a data final",
                        Toast.LENGTH_LONG
                ).show();
            }else{
                // remove 3 horas (offset do fuso horário)
                long offset = 10800; // 3 horas em segundos
                // Both dates are midnight in the device's time zone; getTime is in milliseconds,
                // so dividing by 1000 gives seconds, and 1000000000 seconds less the offset
                // becomes 999989200.
                this.timestamp_inicial = String.valueOf((d1.getTime() / 1000) - offset);
                this.timestamp_final = String.valueOf((d2.getTime() / 1000) - offset);
                // The URL has the form HOST/equipamentos/relatorio/{id}/{start}/{end}/true, with
                // both timestamps in seconds.
                this.downloadURL = Dominio.getHOST() + "/equipamentos/relatorio/" + this.id_equipamento + "/" + this.timestamp_inicial + "/" + this.timestamp_final + "/true";
                this.downloadFileName = "Relatório.pdf";
                // gerar relatórios
                int permissionCheck = ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // The task is created with the activity, URL and file name; nothing else is
                    // done with the reference here.
                    new DownloadTask(getActivity(), this.downloadURL, this.downloadFileName);
                } else {
                    // Request code 1 is the case handled in onRequestPermissionsResult, which
                    // reuses the stored URL and file name.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                }

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // verifica se permissão de armazenamento foi concedida
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as Android returns when the request is interrupted, is
                // handled like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new DownloadTask(getActivity(), this.downloadURL, this.downloadFileName);
                } else {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            "Acesso negado. Não foi possível gerar relatório.",
                            Toast.LENGTH_LONG
                    ).show();
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_qr_code:
                // abre camera para scanear o qr code
                Intent tela_qr_code_scanner = new Intent(getActivity(), TelaQrCodeScanner.class);
                // The scanner activity is given the same user JSON this fragment holds.
                tela_qr_code_scanner.putExtra("usuario_logado_json", this.usuario_logado_json);
                startActivity(tela_qr_code_scanner);
                return true;
            // Refresh repeats only the details request, with the loading bar; the alarm-flag info
            // is not fetched again.
            case R.id.action_refresh:
                // atualiza os dados na tela
                solicitaDados(
                        this.id_equipamento,
                        true
                );
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Needs an active, connected network, otherwise it shows a toast; if the user object has no
     * "id" the JSONException is dropped and nothing is sent.
     */
    private void solicitaDados(String id_equipamento, Boolean mostrarLoading){
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if( networkInfo != null && networkInfo.isConnected() ){
            try {
                String id_usuario = this.usuario_logado.getString("id");
                this.url = Dominio.getHOST() + "/equipamentos/getById/" + id_equipamento;
                this.parametros = "id_usuario=" + id_usuario;
                // executa requisição
                new carregaDetalhesEquipamento().execute(this.url, this.parametros);
                if(mostrarLoading){
                    // exibindo loading bar
                    this.androidSystemUtil.exibeLoadingBar(this.getActivity());
                }
            } catch (JSONException e) {
            }
        } else {
            Toast.makeText(
                    this.getActivity().getApplicationContext(),
                    "Nenhuma conexão foi detectada",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Posts a form body such as "id_usuario=7&id_equipamento=12&flag_alarmes=1" and lets
     * respostaChangeFlagAlarmesEquipamento report the server's message.
     */
    private void changeFlagAlarmesEquipamento(String id_equipamento, String flag_alarmes, Boolean mostrarLoading){
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if( networkInfo != null && networkInfo.isConnected() ){
            try {
                String id_usuario = this.usuario_logado.getString("id");
                this.url = Dominio.getHOST() + "/equipamentos/changeFlagAlarmesEquipamento";
                this.parametros = "id_usuario=" + id_usuario + "&id_equipamento=" + id_equipamento + "&flag_alarmes=" + flag_alarmes;
                // executa requisição
                new respostaChangeFlagAlarmesEquipamento().execute(this.url, this.parametros);
                if(mostrarLoading){
                    // exibindo loading bar
                    this.androidSystemUtil.exibeLoadingBar(this.getActivity());
                }
            } catch (JSONException e) {
                // Closing the bar here also covers calls made with mostrarLoading true, where the
                // bar would otherwise stay open after a failed id lookup.
                this.androidSystemUtil.fechaLoadingBar(getActivity());
            }
        } else {
            Toast.makeText(
                    this.getActivity().getApplicationContext(),
                    "Nenhuma conexão foi detectada",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Unlike the other request methods it shows no toast when offline; the unused getString call
     * still throws when the user has no id, which skips the request.
     */
    private void getInfoAlarme(String id_equipamento){
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if( networkInfo != null && networkInfo.isConnected() ){
            try {
                this.usuario_logado.getString("id");
                this.url = Dominio.getHOST() + "/equipamentos/getUserChangeFlagAlarme";
                this.parametros = "id_equipamento=" + id_equipamento;
                // executa requisição
                new respostaInfoAlarme().execute(this.url, this.parametros);
            } catch (JSONException e) {
            }
        }
    }


    /**
     * Posts the equipment id and keeps the name of the last user to change the alarm flag and
     * when, for the info dialog opened from the info icon.
     */
    private class respostaInfoAlarme extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Requisição POST
            return Conexao.postDados(urls[0], urls[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            // guarda o último usuário e a data da alteração do flag de alarme; sem resposta, como
            // uma resposta ilegível
            try {
                JSONObject returnJSONObj = new JSONObject(result != null ? result : "{}");
                String nome_usuario = returnJSONObj.getString("nome_usuario");
                String data_hora = returnJSONObj.getString("data_hora");
                // getString turns a JSON null into the text "null", which is stored as an empty
                // name. Then tapping the info icon shows no dialog.
                if(!nome_usuario.equals("null") && nome_usuario != null){
                    TelaDetalheEquipamento.this.usuario_flag_alarme = nome_usuario;
                }else{
                    TelaDetalheEquipamento.this.usuario_flag_alarme = "";
                }
                // A "null" date leaves the previously stored text as it was.
                if(!data_hora.equals("null")){
                    // Converts the server's "yyyy-MM-dd HH:mm:ss" text to day-first "dd-MM-yyyy
                    // HH:mm", dropping the seconds.
                    SimpleDateFormat formato_origem = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat formato_destino = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                    String data_hora_formatada = null;
                    try {
                        data_hora_formatada = formato_destino.format(formato_origem.parse(data_hora));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    TelaDetalheEquipamento.this.data_hora_flag_alarme = data_hora_formatada;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Clearing the icon's text hides the info glyph when the reply is missing or lacks
                // either key.
                iconeInfoAlarme.setText("");
            }
        }
    }

    // recebe a resposta da alteração no flag alarme
    private class respostaChangeFlagAlarmesEquipamento extends AsyncTask<String, Void, String> {
        /**
         * Posts the prepared flag-change body and hands the raw reply, or null, to onPostExecute.
         */
        @Override
        protected String doInBackground(String... urls) {
            // Requisição POST
            return Conexao.postDados(urls[0], urls[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            // exibe mensagem com resultado; sem resposta, o aviso abaixo
            try {
                JSONObject returnJSONObj = new JSONObject(result != null ? result : "{}");
                // A toast is shown only when the reply has a "message" key; a missing reply parses
                // as "{}" and so skips it.
                if(returnJSONObj.has("message")){
                    String message = returnJSONObj.getString("message");
                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                // Both branches close the loading bar; only a missing reply adds the "no response"
                // toast.
                if(result!=null){
                    // fechando loading bar
                    androidSystemUtil.fechaLoadingBar(getActivity());
                }else{
                    // fechando loading bar
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            "Sem resposta do servidor...",
                            Toast.LENGTH_LONG
                    ).show();
               }
            } catch (JSONException e) {
                // fechando loading bar
                androidSystemUtil.fechaLoadingBar(getActivity());
                e.printStackTrace();
            }
        }
    }

    // recebe a resposta dos dados do equipamento
    private class carregaDetalhesEquipamento extends AsyncTask<String, Void, String> {
        /**
         * Posts the equipment id and user id and hands the raw reply, or null, to onPostExecute.
         */
        @Override
        protected String doInBackground(String... urls) {
            // Requisição POST
            return Conexao.postDados(urls[0], urls[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            // seta os dados retornados no layout
            if(result!=null){
                try {
                    // Every key read below must be present; any missing key throws JSONException,
                    // which abandons the whole update and only closes the loading bar.
                    JSONObject byId_object = new JSONObject(result);
                    // dados principais do equipamento
                    String nome = byId_object.getString("nome");
                    String cliente = byId_object.getString("cliente");
                    String svg = byId_object.getString("svg");
                    byId_object.getString("descricao");
                    String nome_sistema = byId_object.getString("nome_sistema");
                    String nome_unidade = byId_object.getString("nome_unidade");
                    byId_object.getString("status");
                    // acoes, sensores and setpoints hold JSON arrays; getString returns their JSON
                    // text, which is parsed again into JSONArray further down.
                    String equipamento_acoes = byId_object.getString("acoes");
                    String equipamento_sensores = byId_object.getString("sensores");
                    String equipamento_setpoints = byId_object.getString("setpoints");
                    String flag_alarmes = byId_object.getString("flag_alarmes");
                    String tag_identificacao = byId_object.getString("tag_identificacao");
                    String quantidade_alarmes = byId_object.getString("quantidade_alarmes");

                    // define quantidade de alarmes
                    TelaDetalheEquipamento.this.quantidade_alarme = Integer.parseInt(quantidade_alarmes);

                    // carrega o spinner de ações (se houverem)
                    JSONArray acoes_jsonArray = new JSONArray(equipamento_acoes);
                    List<AcaoEquipamento> acoes_spinner = new ArrayList<>();
                    // With no actions the panel is hidden (shown again when a reload has some), but
                    // the spinner still gets an empty adapter. getSelectedItem then returns null and
                    // the execute button shows the "no action" toast.
                    if (acoes_jsonArray.length() > 0){
                        // The panel is made visible again here because an earlier reply with no
                        // actions may have hidden it.
                        rootView.findViewById(R.id.painel_acoes_detalhes_equipamentos).setVisibility(View.VISIBLE);
                        for(int i = 0; i < acoes_jsonArray.length(); i++)
                        {
                            JSONObject acao = acoes_jsonArray.getJSONObject(i);
                            String nome_acao = acao.getString("nome");
                            String id_acao = acao.getString("id");
                            acoes_spinner.add(new AcaoEquipamento(nome_acao, id_acao));
                        }
                    }else{
                        TelaDetalheEquipamento.this.painel_acoes_detalhes_equipamentos = (RelativeLayout) rootView.findViewById(R.id.painel_acoes_detalhes_equipamentos);
                        painel_acoes_detalhes_equipamentos.setVisibility(View.GONE);
                    }
                    // The spinner shows each AcaoEquipamento through the adapter's text for it and
                    // hands the object back from getSelectedItem.
                    ArrayAdapter<AcaoEquipamento> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, acoes_spinner);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner acoes_equipamentos_spinner = (Spinner) rootView.findViewById(R.id.spinner_acoes_equipamentos);
                    acoes_equipamentos_spinner.setAdapter(dataAdapter);

                    // carrega os set points
                    JSONArray setpoints_jsonArray = new JSONArray(equipamento_setpoints);
                    if (setpoints_jsonArray.length() > 0){
                        // One column per setpoint keeps all of them on a single row; three
                        // setpoints give three columns.
                        TelaDetalheEquipamento.this.gridViewSetPoints.setNumColumns(setpoints_jsonArray.length());
                        rootView.findViewById(R.id.painel_setpoints_detalhes_equipamentos).setVisibility(View.VISIBLE);
                        // The list is cleared only when new setpoints arrive; an empty array hides
                        // the panel and leaves the old items in the list.
                        TelaDetalheEquipamento.this.setPointsArray.clear();
                        for(int i = 0; i < setpoints_jsonArray.length(); i++)
                        {
                            JSONObject setpoint = setpoints_jsonArray.getJSONObject(i);
                            String id = setpoint.getString("id");
                            String nome_setpoint = setpoint.getString("nome");
                            String unidade = setpoint.getString("unidade");
                            String grandeza = setpoint.getString("grandeza");
                            // Removes the unit suffix from the quantity name, so "Pressure (bar)"
                            // with unit "bar" becomes "Pressure".
                            grandeza = grandeza.replace(" ("+unidade+")","");
                            String escalavel = setpoint.getString("escalavel");
                            String ultimo_registro_medicao = setpoint.getString("ultimo_registro_medicao");
                            String icone = setpoint.getString("icone");
                            // An icon value such as "fa fa-bolt" splits into "" and "fa-bolt"; the
                            // second part with dashes replaced becomes "fa_bolt".
                            String[] parts = icone.split("fa ");
                            icone = parts[1].replace("-","_");
                            String ultimo_dado = setpoint.getString("ultimo_dado");
                            if(ultimo_dado.equals("null")){
                                ultimo_dado = " - ";
                            }else{
                                float valorLeitura =  Float.parseFloat(ultimo_dado);
                                // Readings are shown with two decimals in the device locale;
                                // "23.456" becomes "23.46", or "23,46" where the comma is the
                                // decimal mark.
                                ultimo_dado = String.format("%.2f", valorLeitura);
                            }
                            // Setpoints are stored as Sensor objects with the same fields as the
                            // sensors below, so both adapters take one item type.
                            TelaDetalheEquipamento.this.setPointsArray.add(
                                    new Sensor(
                                            id,
                                            nome_setpoint,
                                            unidade,
                                            grandeza,
                                            escalavel,
                                            icone,
                                            ultimo_dado,
                                            ultimo_registro_medicao
                                    )
                            );
                        }
                        setpointListAdapter.notifyDataSetChanged();
                    }else{
                        TelaDetalheEquipamento.this.painel_setpoints_detalhes_equipamentos = (RelativeLayout) rootView.findViewById(R.id.painel_setpoints_detalhes_equipamentos);
                        painel_setpoints_detalhes_equipamentos.setVisibility(View.GONE);
                    }

                    // carrega os sensores
                    JSONArray sensores_jsonArray = new JSONArray(equipamento_sensores);
                    int sensores_length = sensores_jsonArray.length();
                    if (sensores_length > 0){
                        // Cleared here when the server sends sensors, and below when it sends none.
                        // An empty array hides no panel.
                        sensorArray.clear();
                        // Each sensor goes through the same unit stripping, icon name and
                        // two-decimal conversion as the setpoints above.
                        for(int i = 0; i < sensores_length; i++)
                        {
                            JSONObject sensor = sensores_jsonArray.getJSONObject(i);
                            String id = sensor.getString("id");
                            String nome_sensor = sensor.getString("nome");
                            String unidade = sensor.getString("unidade");
                            String grandeza = sensor.getString("grandeza");
                            grandeza = grandeza.replace(" ("+unidade+")","");
                            String escalavel = sensor.getString("escalavel");
                            String ultimo_registro_medicao = sensor.getString("ultimo_registro_medicao");
                            String icone = sensor.getString("icone");
                            String[] parts = icone.split("fa ");
                            icone = parts[1].replace("-","_");
                            String ultimo_dado = sensor.getString("ultimo_dado");
                            if(ultimo_dado.equals("null")){
                                ultimo_dado = " - ";
                            }else{
                                float valorLeitura =  Float.parseFloat(ultimo_dado);
                                ultimo_dado = String.format("%.2f", valorLeitura);
                            }
                            TelaDetalheEquipamento.this.sensorArray.add(
                                    new Sensor(
                                            id,
                                            nome_sensor,
                                            unidade,
                                            grandeza,
                                            escalavel,
                                            icone,
                                            ultimo_dado,
                                            ultimo_registro_medicao
                                    )
                            );
                        }
                        sensorListAdapter.notifyDataSetChanged();
                    } else {
                        sensorArray.clear();
                        sensorListAdapter.notifyDataSetChanged();
                    }

                    TelaDetalheEquipamento.this.tag_identificacao = (TextView) rootView.findViewById(R.id.txt_tag_identificacao);
                    // An empty tag is replaced by a placeholder, so the field never shows blank.
                    if(tag_identificacao.isEmpty()){
                        tag_identificacao = "Sem Identificação";
                    }
                    TelaDetalheEquipamento.this.tag_identificacao.setText(tag_identificacao);

                    TelaDetalheEquipamento.this.qnt_alarmes = (TextView) rootView.findViewById(R.id.txt_qnt_alarme);
                    TelaDetalheEquipamento.this.qnt_alarmes.setText(String.valueOf(TelaDetalheEquipamento.this.quantidade_alarme));
                    // Red marks open alarms; with zero the count is drawn in the fixed blue colour
                    // instead.
                    if(TelaDetalheEquipamento.this.quantidade_alarme > 0){
                        TelaDetalheEquipamento.this.qnt_alarmes.setTextColor(Color.RED);
                    }else{
                        TelaDetalheEquipamento.this.qnt_alarmes.setTextColor(Color.parseColor("#2196F3"));
                    }

                    TelaDetalheEquipamento.this.nome_equipamento = (TextView) rootView.findViewById(R.id.nome_equipamento);
                    // Shows the id before the name, for example "(#12) Pump".
                    TelaDetalheEquipamento.this.nome_equipamento.setText("(#" + TelaDetalheEquipamento.this.id_equipamento + ") " + nome);

                    TelaDetalheEquipamento.this.cliente_equipamento = (TextView) rootView.findViewById(R.id.txt_cliente_equipamento);
                    TelaDetalheEquipamento.this.cliente_equipamento.setText(cliente);

                    TelaDetalheEquipamento.this.sistema_equipamento = (TextView) rootView.findViewById(R.id.sistema_equipamento);
                    TelaDetalheEquipamento.this.sistema_equipamento.setText(nome_sistema);

                    TelaDetalheEquipamento.this.unidade_equipamento = (TextView) rootView.findViewById(R.id.unidade_equipamento);
                    TelaDetalheEquipamento.this.unidade_equipamento.setText(nome_unidade);

                    // setChecked fires the switch listener only when the state actually changes.
                    // The first such change arms mudaFlagAlarmes instead of posting the flag back;
                    // a load that changes nothing arms it after, so the user's first toggle is sent.
                    if(flag_alarmes.equals("1")){
                        TelaDetalheEquipamento.this.switch_flag_alarmes.setChecked(true);
                    }else{
                        TelaDetalheEquipamento.this.switch_flag_alarmes.setChecked(false);
                    }
                    TelaDetalheEquipamento.this.mudaFlagAlarmes = true;

                    ImageView img = (ImageView) rootView.findViewById(R.id.svg);
                    // PictureDrawable needs a software layer because hardware-accelerated canvases
                    // on older Android versions cannot draw Picture objects.
                    img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    try {
                        SVG equipamento_svg = SVG.getFromString(svg);
                        img.setImageDrawable(new PictureDrawable(equipamento_svg.renderToPicture()));
                    } catch (SVGParseException e) {
                        // A bad SVG keeps whatever image the view already had; the bar is closed
                        // here and again just below, and the rest of the screen is still shown.
                        androidSystemUtil.fechaLoadingBar(getActivity());
                        e.printStackTrace();
                    }

                    // fechando loading bar
                    androidSystemUtil.fechaLoadingBar(getActivity());

                    // exibindo
                    TelaDetalheEquipamento.this.tela_detalhe_equipamento = (RelativeLayout) rootView.findViewById(R.id.tela_detalhe_equipamento);
                    // The details layout is made visible only after every field above has been
                    // filled, so a failed parse leaves it as it was.
                    TelaDetalheEquipamento.this.tela_detalhe_equipamento.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    e.printStackTrace();
                }
            }else{
                // A null reply means no data came back; the bar is closed and the screen is left
                // as it was.
                androidSystemUtil.fechaLoadingBar(getActivity());
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        "Sem resposta do servidor...",
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }
}
