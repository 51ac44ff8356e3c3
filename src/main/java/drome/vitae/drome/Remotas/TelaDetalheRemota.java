/*
 * Shows one remote unit's details fetched from a server, and lets the user toggle three of its
 * flags and force it to send stored data. onCreateView reads the logged-in user JSON and the
 * remote id from the fragment arguments, binds the views and listeners, and calls solicitaDados.
 * carregaDetalhesRemota then fills the screen and stores ip_local, ultimo_ip and porta, which the
 * address links and the send button read later. Switch changes go through changeFlagsSwitches to
 * respostaChangeFlagsRemotas, and the send button goes through executaComandoRemota to
 * processaComandoRemota. Each request path checks connectivity first and opens a loading bar that
 * its task closes in onPostExecute.
 */
package drome.vitae.drome.Remotas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Conexao;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.QrCodeScanner.TelaQrCodeScanner;
import drome.vitae.drome.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that expects arguments carrying "usuario_logado_json" and "id_remota"; without them it
 * shows only the inflated layout.
 */
public class TelaDetalheRemota extends Fragment{


    /**
     * The three flag switches are set from the server reply and also send changes back to the
     * server, so their listeners are gated by mudaFlag.
     */
    private Switch switch_dados;
    private Switch switch_log;
    private Switch switch_reprogramacao;

    View rootView; // View que representa o fragmento
    Remotas_library remotasLibrary;
    AndroidSystemUtil androidSystemUtil;

    TextView sensor_config_app;
    TextView alarme_config_app;
    TextView schedule_config_app;
    TextView acoes_config_app;
    TextView lcd_config_app;
    TextView sensor_config_pend;
    TextView alarme_config_pend;
    TextView schedule_config_pend;
    TextView acoes_config_pend;
    TextView lcd_config_pend;
    TextView ip_local_remota;
    TextView ultimo_ip_remota;
    TextView programacao_pendente_label;
    /**
     * Connection values copied from the detail reply; they stay null until the first successful
     * reply and hold text such as "null" or "0" when the server has none.
     */
    private String ip_local;
    private String porta;
    private String ultimo_ip;

    /**
     * Parsed once in onCreateView; every request reads its "id" to build the id_usuario body
     * parameter.
     */
    private JSONObject usuario_logado;
    private String usuario_logado_json;
    private String id_remota;

    private String url;
    /**
     * Body of the latest POST built on this screen. Each task gets it as its second execute
     * argument and does not read this field.
     */
    private String parametros;
    /**
     * Stays false until the first detail reply has set the switches, so the setChecked calls made
     * while loading send no change request.
     */
    private Boolean mudaFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        // Cria e/ou infla o conteúdo de uma view a partir do XML
        rootView = inflater.inflate(R.layout.tela_detalhe_remota, container, false);
        setHasOptionsMenu(true); // Habilita o uso do menu superior

        // Inicializa Util
        androidSystemUtil = new AndroidSystemUtil();
        remotasLibrary =  new Remotas_library(getActivity());

        // With no arguments the method returns before any view lookup, listener or request, so the
        // screen stays inert.
        Bundle extras = getArguments(); // Extras vindos da activity
        if (extras == null) { // Caso não exista a Bundle...
            return rootView;
        }

        // Either value may be null if the caller left it out; a null user JSON makes the
        // JSONObject constructor below throw and skips the first request.
        usuario_logado_json = extras.getString("usuario_logado_json"); // JSON com o usuario logado
        id_remota = extras.getString("id_remota"); // Id da remota

        sensor_config_app = (TextView) rootView.findViewById(R.id.sensor_conf_app);
        sensor_config_pend = (TextView) rootView.findViewById(R.id.sensor_conf_pend);
        alarme_config_app = (TextView) rootView.findViewById(R.id.alarme_conf_app);
        alarme_config_pend = (TextView) rootView.findViewById(R.id.alarme_conf_pend);
        schedule_config_app = (TextView) rootView.findViewById(R.id.schedule_conf_app);
        schedule_config_pend = (TextView) rootView.findViewById(R.id.schedule_conf_pend);
        acoes_config_app = (TextView) rootView.findViewById(R.id.acoes_conf_app);
        acoes_config_pend = (TextView) rootView.findViewById(R.id.acoes_conf_pend);
        lcd_config_app = (TextView) rootView.findViewById(R.id.lcd_conf_app);
        lcd_config_pend = (TextView) rootView.findViewById(R.id.lcd_conf_pend);
        programacao_pendente_label = (TextView) rootView.findViewById(R.id.programacao_pendente_text_view);
        // Local address link; its click reads fields that only the detail reply fills.
        ip_local_remota = (TextView) rootView.findViewById(R.id.ip_local_remota);
        ip_local_remota.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the remote's /main page in a browser only when both the local IP
                        // and the port are usable, meaning not empty, not "0" and not "null"
                        // (org.json's getString turns a JSON null into that text).
                        if(!ip_local.equals("") && !ip_local.equals("null") && !ip_local.equals("0") && !porta.equals("0") && !porta.equals("null") && !porta.equals("")){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ip_local+":"+porta+"/main"));
                            startActivity(browserIntent);
                        }
                    }
                });
        ultimo_ip_remota = (TextView) rootView.findViewById(R.id.ultimo_ip_remota);
        ultimo_ip_remota.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the port is checked here, so the link opens for any last IP the
                        // server sent once a real port is known.
                        if(!porta.equals("0") && !porta.equals("null") && !porta.equals("")){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ultimo_ip+":"+porta+"/main"));
                            startActivity(browserIntent);
                        }
                    }
                });

        switch_dados = (Switch) rootView.findViewById(R.id.switch_dados);
        switch_dados.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Skipped until the first detail reply, so the programmatic setChecked in
                        // carregaDetalhesRemota does not echo the loaded value back to the server.
                        if(mudaFlag) {
                            if (isChecked) {
                                // The checked state maps to 1 and unchecked to 0 in the flag
                                // parameter appended to the request body.
                                changeFlagsSwitches("/remotas/changeFlagEnvioAtivo/", "&flag_envio_ativo=1", true);
                            } else {
                                changeFlagsSwitches("/remotas/changeFlagEnvioAtivo/", "&flag_envio_ativo=0", true);
                            }
                        }
                    }
                });

        switch_log = (Switch) rootView.findViewById(R.id.switch_log);
        switch_log.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(mudaFlag) {
                            if (isChecked) {
                                changeFlagsSwitches("/remotas/changeFlagLogAtivo/", "&flag_log_ativo=1", true);
                            } else {
                                changeFlagsSwitches("/remotas/changeFlagLogAtivo/", "&flag_log_ativo=0", true);
                            }
                        }
                    }
                });

        switch_reprogramacao = (Switch) rootView.findViewById(R.id.switch_reprogramacao);
        switch_reprogramacao.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(mudaFlag) {
                            if (isChecked) {
                                changeFlagsSwitches("/remotas/changeFlagReparametrizacao/", "&flag_reparametrizacao=1", true);
                            } else {
                                changeFlagsSwitches("/remotas/changeFlagReparametrizacao/", "&flag_reparametrizacao=0", true);
                            }
                        }
                    }
                });

        // The switch listeners are registered before this request, so they exist when the reply
        // calls setChecked.
        try{
            usuario_logado = new JSONObject(usuario_logado_json); // Transforma o JSON em um objeto
            solicitaDados(id_remota);
        }catch (JSONException ex){  }

        RelativeLayout botao_forca_envio = (RelativeLayout) rootView.findViewById(R.id.botao_forca_envio);
        botao_forca_envio.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An empty last IP means the server has no address for the remote yet, so
                        // the user is told to wait instead of sending a command.
                        if(!ultimo_ip.equals("")){
                            // Port "0" omits the port segment; for port 8080 the path ends in
                            // "/sendArmazenamento/8080".
                            if(porta.equals("0")){
                                executaComandoRemota(Dominio.getHOST()+"/parser/sendCommand/"+ultimo_ip+"/sendArmazenamento");
                            }else{
                                executaComandoRemota(Dominio.getHOST()+"/parser/sendCommand/"+ultimo_ip+"/sendArmazenamento/"+porta);
                            }
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), "Esta remota ainda não comunicou com o servidor. Aguarde a comunicação para que o servidor possua um IP válido para esta remota.", Toast.LENGTH_LONG).show();
                        }
                    }
                });

        return rootView; // Retorna a view
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // QR code opens the scanner with the same user JSON; refresh repeats the detail request
        // for the current remote.
        switch (item.getItemId()) {
            case R.id.action_qr_code:
                Intent intent_qr_remota = new Intent(getActivity(), TelaQrCodeScanner.class);
                intent_qr_remota.putExtra("usuario_logado_json", usuario_logado_json);
                startActivity(intent_qr_remota); // Inicia a Activity que tem que ser mostrada
                return true;

            case R.id.action_refresh:
                solicitaDados(id_remota);
                return true;

            default:
                // Unhandled items fall back to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the detail request; it is the only path that fills the screen and sets mudaFlag.
     */
    private void solicitaDados(String id_remota){
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active connected network only a toast is shown and no task starts.
        if (networkInfo != null && networkInfo.isConnected()) {

            try{
                String id_usuario = usuario_logado.getString("id");

                // The remote id goes in the URL path and the user id in the POST body, for example
                // "id_usuario=7" for user 7.
                url = Dominio.getHOST()+"/remotas/getById/"+id_remota;
                parametros = "id_usuario="+id_usuario;
                new carregaDetalhesRemota().execute(url, parametros);
                // The bar is opened after execute; carregaDetalhesRemota closes it on every
                // outcome except a closed screen.
                androidSystemUtil.exibeLoadingBar(getActivity());

            }catch (JSONException ex){  }

        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts one flag change; route picks the flag endpoint and parameter is appended verbatim, so
     * it must start with "&".
     */
    private void changeFlagsSwitches(String route, String parameter, Boolean carregando){
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            try{
                String id_usuario = usuario_logado.getString("id");
                url = Dominio.getHOST()+route;
                // For user 7, remote 12 and parameter "&flag_log_ativo=1" the body is
                // "id_usuario=7&id=12&flag_log_ativo=1".
                parametros = "id_usuario="+id_usuario+"&id="+id_remota+parameter;
                // each task takes its own body, so a second switch cannot change the first's
                new respostaChangeFlagsRemotas().execute(url, parametros);
                // carregando only decides whether the loading bar opens; every caller here passes
                // true.
                if(carregando == true){
                    androidSystemUtil.exibeLoadingBar(getActivity());
                }

            }catch (JSONException ex){
                // getString throws before the bar opens, so this close runs without a bar shown
                // and no request is sent.
                androidSystemUtil.fechaLoadingBar(getActivity());
            }

        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a full command URL built by the caller and posts only the user id with it.
     */
    private void executaComandoRemota(String url_destino){
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            try{
                String id_usuario = usuario_logado.getString("id");
                // The body holds just the user id, since the command and target are already in
                // url_destino.
                parametros = "id_usuario="+id_usuario;
                new processaComandoRemota().execute(url_destino, parametros);
                androidSystemUtil.exibeLoadingBar(getActivity());

            }catch (JSONException ex){  }

        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Task for the detail request: urls[0] is the URL and urls[1] the POST body.
     */
    private class carregaDetalhesRemota extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // Runs off the main thread; a null return is treated in onPostExecute as no server
            // reply.
            String resposta = Conexao.postDados(urls[0], urls[1]);
            return resposta;
        }
        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            // A null result closes the bar and shows the no-reply toast in the else branch below.
            if(result != null) {

                try {

                    // Each getString or getInt throws JSONException for a missing key, which skips
                    // all later view updates and leaves the detail layout hidden on first load.
                    JSONObject json_resposta = new JSONObject(result);
                    String nome_remota = json_resposta.getString("nome");
                    String nome_cliente = json_resposta.getString("nome_cliente");
                    String nome_sistema = json_resposta.getString("nome_sistema");
                    String nome_unidade = json_resposta.getString("nome_unidade");
                    String status = json_resposta.getString("status");
                    String identificador = json_resposta.getString("identificador");
                    String data_hora_ultimo_status = json_resposta.getString("data_hora_ultimo_status");
                    String flag_envio_ativo = json_resposta.getString("flag_envio_ativo");
                    String flag_log_ativo = json_resposta.getString("flag_log_ativo");
                    String flag_reparametrizacao = json_resposta.getString("flag_reparametrizacao");
                    // Read as an int; only the value 1 shows the pending-programming label below.
                    int programacao_pendente = json_resposta.getInt("programacao_pendente");

                    // Both counts arrive as JSON text inside the reply and are parsed a second
                    // time here.
                    String config_count = json_resposta.getString("config_count");
                    String nova_config_count = json_resposta.getString("nova_config_count");
                    JSONObject json_config = new JSONObject(config_count);

                    // An empty config object leaves the applied counts as they were; a non-empty
                    // one must hold all five keys or the whole update fails.
                    if(json_config.length() > 0) {
                        sensor_config_app.setText(json_config.getString("qnt_sensor"));
                        alarme_config_app.setText(json_config.getString("qnt_alarme"));
                        schedule_config_app.setText(json_config.getString("qnt_schedule"));
                        acoes_config_app.setText(json_config.getString("qnt_act"));
                        lcd_config_app.setText(json_config.getString("qnt_lcd"));
                    }

                    JSONObject json_nova_config = new JSONObject(nova_config_count);
                    // Same rule for the pending counts, which sit beside the applied ones on
                    // screen.
                    if(json_nova_config.length() > 0) {
                        sensor_config_pend.setText(json_nova_config.getString("qnt_sensor"));
                        alarme_config_pend.setText(json_nova_config.getString("qnt_alarme"));
                        schedule_config_pend.setText(json_nova_config.getString("qnt_schedule"));
                        acoes_config_pend.setText(json_nova_config.getString("qnt_act"));
                        lcd_config_pend.setText(json_nova_config.getString("qnt_lcd"));
                    }

                    // A "null" flag leaves the switch as it is; any value other than "1" unchecks
                    // it.
                    if(!flag_envio_ativo.equals("null")){
                        if(flag_envio_ativo.equals("1")){
                            switch_dados.setChecked(true);
                        }else{
                            switch_dados.setChecked(false);
                        }
                    }

                    if(!flag_log_ativo.equals("null")){
                        if(flag_log_ativo.equals("1")){
                            switch_log.setChecked(true);
                        }else{
                            switch_log.setChecked(false);
                        }
                    }

                    if(!flag_reparametrizacao.equals("null")){

                        if(flag_reparametrizacao.equals("1")){
                            switch_reprogramacao.setChecked(true);
                        }else{
                            switch_reprogramacao.setChecked(false);
                        }
                    }

                    // Set only after the three switches are updated so those updates send nothing.
                    mudaFlag = true;
                    // These three fields feed both address links and the send button from now on.
                    ip_local = json_resposta.getString("ip_local");
                    ultimo_ip = json_resposta.getString("ip");
                    porta = json_resposta.getString("porta");
                    String modelo_remota = json_resposta.getString("modelo");

                    TextView nome_remota_text_view = (TextView) rootView.findViewById(R.id.nome_remota);
                    // The title shows the id from the arguments before the name, for example
                    // "(#12) " then the name.
                    nome_remota_text_view.setText("(#"+id_remota+") "+nome_remota);

                    TextView nome_cliente_remota_text_view = (TextView) rootView.findViewById(R.id.cliente_remota);
                    nome_cliente_remota_text_view.setText(nome_cliente);

                    TextView nome_sistema_remota_text_view = (TextView) rootView.findViewById(R.id.sistema_remota);
                    nome_sistema_remota_text_view.setText(nome_sistema);

                    TextView nome_unidade_remota_text_view = (TextView) rootView.findViewById(R.id.unidade_remota);
                    nome_unidade_remota_text_view.setText(nome_unidade);

                    TextView identificador_text_view = (TextView) rootView.findViewById(R.id.identificador_remota);
                    identificador_text_view.setText(identificador);

                    // The text shows even when the port is unusable; blue marks it as clickable
                    // only when the port passes the same test as its click listener.
                    ultimo_ip_remota.setText(ultimo_ip+":"+porta);
                    if((!porta.equals("0") && !porta.equals("null") && !porta.equals(""))){
                        ultimo_ip_remota.setTextColor(Color.BLUE);
                    }

                    // Verifica se existe IP_local e porta para a remota. Caso não exista, desativa o link.
                    if((ip_local.equals("") || ip_local.equals("null") || ip_local.equals("0")) || (porta.equals("0") || porta.equals("null") || porta.equals(""))){
                        // Uses the same test as the local link's click listener, so the text and
                        // the click agree.
                        ip_local_remota.setText("Sem IP cadastrado");
                    }else{
                        ip_local_remota.setText(ip_local+":"+porta);
                        ip_local_remota.setTextColor(Color.BLUE);
                    }

                    TextView modelo_remota_text_view = (TextView) rootView.findViewById(R.id.modelo_remota);
                    modelo_remota_text_view.setText(modelo_remota);

                    TextView ultima_conexao_text_view = (TextView) rootView.findViewById(R.id.ultima_conexao_remota);
                    ultima_conexao_text_view.setText(data_hora_ultimo_status);

                    TextView label_status = (TextView) rootView.findViewById(R.id.status_remota);
                    // Status "1" is Online in bold green; every other value, including "null", is
                    // Offline.
                    if(status.equals("1")){
                        label_status.setText("Online");
                        label_status.setTypeface(null, Typeface.BOLD);
                        label_status.setTextColor(Color.parseColor("#00994d"));
                    }else{
                        label_status.setText("Offline");
                    }

                    // Any value other than 1 hides the label.
                    if(programacao_pendente == 1){
                        programacao_pendente_label.setVisibility(View.VISIBLE);
                    }else{
                        programacao_pendente_label.setVisibility(View.GONE);
                    }

                    // Fecha o loading bar
                    androidSystemUtil.fechaLoadingBar(getActivity());

                    // The detail layout becomes visible only after every field parsed, so a bad
                    // reply leaves it hidden on first load.
                    RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.tela_detalhe_remota);
                    relativeLayout.setVisibility(View.VISIBLE);

                } catch (JSONException ex) {
                    // Parse failures only close the bar and log; no toast tells the user.
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    ex.printStackTrace();
                }

            }else{
                androidSystemUtil.fechaLoadingBar(getActivity()); // Fecha o loading bar
                Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Task for a flag change: it shows the server's message when there is one and always closes
     * the bar.
     */
    private class respostaChangeFlagsRemotas extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String resposta = Conexao.postDados(urls[0], urls[1]);
            return resposta;
        }
        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;

            // A null reply closes the bar and warns the user before any parsing.
            if(result == null) {
                androidSystemUtil.fechaLoadingBar(getActivity()); // Fecha o loading bar
                Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject json_resposta = new JSONObject(result);
                // The reply's "message", when present, is shown as sent; without it the user sees
                // no confirmation.
                if(json_resposta.has("message")){
                    String msg = json_resposta.getString("message");
                    Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
                if(result != null) {
                    androidSystemUtil.fechaLoadingBar(getActivity());
                }else{
                    androidSystemUtil.fechaLoadingBar(getActivity()); // Fecha o loading bar
                    Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
                }

            }catch (JSONException ex){
                // A reply that is not JSON only closes the bar and logs the error.
                androidSystemUtil.fechaLoadingBar(getActivity());
                ex.printStackTrace();
            }
        }
    }


    /**
     * Task for a remote command: it unwraps a callback-style reply and maps its response code to a
     * toast.
     */
    private class processaComandoRemota extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            String resposta = Conexao.postDados(urls[0], urls[1]);
            return resposta;
        }
        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            if(result != null) {

                // For "callback({\"response\":\"ERROR\"})\r" the three replaces give
                // "{\"response\":\"ERROR\"}", which the parse below turns into "ERROR"; every ")"
                // and "\r" in the text is removed, not only the wrapping ones.
                String resultado = result.replace("callback(", "");
                String resultado_sem_parenteses = resultado.replace(")", "");
                String resposta_processamento = resultado_sem_parenteses.replace("\r", "");

                try {

                    JSONObject json_resposta = new JSONObject(resposta_processamento);
                    // On success the whole text is replaced by the "response" field, which the
                    // switch below matches.
                    resposta_processamento = json_resposta.getString("response");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sem JSON válido, a resposta sem o callback é usada diretamente
                switch (resposta_processamento){
                    // Communication failure and "ERROR" show the same connection message.
                    case "comunication_error":
                        Toast.makeText(getActivity(), "O comando não foi executado, verifique sua conexão com a internet e a disponibilidade de sinal para o equipamento em campo.", Toast.LENGTH_LONG).show();
                        break;
                    case "remota_parametrizada":
                        Toast.makeText(getActivity(), "Remota programada com Sucesso!", Toast.LENGTH_LONG).show();
                        break;
                    case "ERROR":
                        Toast.makeText(getActivity(), "O comando não foi executado, verifique sua conexão com a internet e a disponibilidade de sinal para o equipamento em campo.", Toast.LENGTH_LONG).show();
                        break;
                    // The code is matched exactly as the server spells it.
                    case "checksun_error":
                        Toast.makeText(getActivity(), "O arquivo enviado foi corrompido. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
                        break;
                    // Any other value, including an unparsed reply text, is shown as a successful
                    // send.
                    default:
                        Toast.makeText(getActivity(), "Comando Enviado com Sucesso!", Toast.LENGTH_LONG).show();
                        break;
                }

                // Fecha o loading bar
                androidSystemUtil.fechaLoadingBar(getActivity());

            }else{
                // A null reply closes the bar and shows the no-reply toast.
                androidSystemUtil.fechaLoadingBar(getActivity()); // Fecha o loading bar
                Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }
    }

}
