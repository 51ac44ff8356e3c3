/*
 * Lists nearby Wi-Fi networks whose SSID contains DROME_WIFI, lets the user join one, then sends
 * that device the SSID, password and port of another network picked in a dialog. onCreateView
 * builds the list and calls recarregaListaRedesWifi, which registers a fresh WifiReceiver and
 * starts a scan. The receiver fills the shared lists through getScanningResults, and it opens the
 * dialog once the tapped network connects. Saving runs salvaConfiguracao off the main thread; on
 * the expected reply it rejoins the network kept in idRedeAnterior and rescans. The adapter, its
 * three parallel lists, firstConnect and wifiManager are shared by the click handler, the receiver
 * and the task.
 */
package drome.vitae.drome.Remotas;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Conexao;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.R;
import drome.vitae.drome.WifiDromeListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TelaListagemRemotasProximas extends Fragment {

    private String usuario_logado_json;
    /**
     * Parsed from the "usuario_logado_json" argument; stays null when arguments are absent or the
     * text is not valid JSON.
     */
    private JSONObject usuario_logado;
    private WifiManager mainWifi;
    private WifiReceiver receiverWifi;
    /**
     * The three lists are parallel, so index i in each describes the same network. The adapter
     * holds these exact lists, so they must grow together. Nothing here clears them, so a network
     * stays listed after it goes out of range.
     */
    private ArrayList<String> redes_wifi_drome;
    private ArrayList<Integer> icones_redes;
    private ArrayList<String> detalhes_redes;
    /**
     * Every SSID of the latest scan, rebuilt on each scan and fed to the dialog spinner; it may
     * hold duplicates.
     */
    private ArrayList<String> redes_wifi;
    private SwipeRefreshLayout swipeRefreshLayout;
    Integer PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private WifiDromeListAdapter adapter;
    private ListView listView;
    /**
     * Gates the dialog. It is set true by any broadcast without connected network info and after a
     * successful save, and cleared when the dialog opens, so a run of connected broadcasts opens
     * only one dialog.
     */
    private boolean firstConnect=false;
    AndroidSystemUtil androidSystemUtil;
    StringBuilder sb = new StringBuilder();
    /**
     * Unquoted SSID of the last tapped row, compared with the connected SSID in the receiver.
     */
    String redeSelecionada;
    String url;
    String parametros;
    /**
     * Kept so onPostExecute can dismiss it after a successful save.
     */
    AlertDialog dialog;
    // o id de "nenhuma rede", quando o celular não estava em rede WIFI
    Integer idRedeAnterior = WifiConfiguration.INVALID_NETWORK_ID;
    /**
     * Same instance as mainWifi once recarregaListaRedesWifi has run; onCreateView calls it before
     * any click can reach this field.
     */
    WifiManager wifiManager;


    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.tela_listagem_remotas_proximas, container,false);

        androidSystemUtil = new AndroidSystemUtil();

        Bundle args = getArguments();
        if(args != null){
            usuario_logado_json = args.getString("usuario_logado_json");
            try{
                usuario_logado = new JSONObject(usuario_logado_json);
            }catch (JSONException e) {
            }
        }

        redes_wifi_drome = new ArrayList<String>();
        icones_redes = new ArrayList<Integer>();
        detalhes_redes = new ArrayList<String>();

        // The adapter receives the list objects themselves, so later additions appear after
        // notifyDataSetChanged.
        adapter = new WifiDromeListAdapter(getActivity().getApplicationContext(), redes_wifi_drome, icones_redes, detalhes_redes);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLaryoutWifiDrome);

        listView = (ListView) view.findViewById(R.id.listViewWifiDrome);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The loading bar stays up until the receiver sees this network connected.
                androidSystemUtil.exibeLoadingBar(getActivity());

                final String item = adapter.getItem(position);

                /**
                 * Dados necessários para conectar a rede WIFI
                 */
                redeSelecionada = item;

                WifiConfiguration conf = new WifiConfiguration();
                // WifiConfiguration expects quoted ASCII values, e.g. DROME_WIFI_01 becomes
                // "DROME_WIFI_01" with the quotes included.
                conf.SSID = "\"" + item + "\"";
                conf.preSharedKey = "\""+ "VsaDROME" +"\"";

                /**
                 * Inicia conexão WIFI
                 */
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                        if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                            idRedeAnterior = wifiInfo.getNetworkId();
                        }
                    }
                }

                // Adds a configuration only when none with this quoted SSID exists;
                // getScanningResults usually saved it already.
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                Boolean redesSalvas = false;
                for (WifiConfiguration i : configuredNetworks) {
                    if (i.SSID != null && i.SSID.equals("\"" + item + "\"")) {
                        redesSalvas = true;
                    }
                }

                if(!redesSalvas){
                    wifiManager.addNetwork(conf);
                    wifiManager.saveConfiguration();
                }

                // Re-reads the saved list so a configuration just added has its networkId.
                // enableNetwork with true asks the system to connect to it in preference to the
                // others.
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration i : list) {
                    if (i.SSID != null && i.SSID.equals("\"" + item + "\"")) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(i.networkId, true);
                        wifiManager.reconnect();
                        break;
                    }
                }

            }
        });

        // First scan; it also sets wifiManager, which the click handler needs.
        recarregaListaRedesWifi();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                recarregaListaRedesWifi();
                // Cleared at once because scan results arrive later through the receiver.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return view;
    }

    /**
     * Registered for both scan-result and network-state broadcasts, so each broadcast of either
     * kind refreshes the list and then checks the connection.
     */
    public class WifiReceiver extends BroadcastReceiver {

        public void onReceive(Context c, Intent intent) {

            // From Android 6 scan results need coarse location at run time; if it is missing, the
            // request's answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
                } else {
                    getScanningResults();
                }
            } else {
                getScanningResults();
            }

            // Only network-state broadcasts carry this extra. Scan-result broadcasts give null and
            // reach the else branch, which also sets firstConnect.
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {

                WifiManager mainWifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String nomeRede = mainWifi.getConnectionInfo().getSSID();

                // getSSID may return the name in quotes; e.g. "DROME_WIFI_01" with quotes becomes
                // DROME_WIFI_01 so it can match redeSelecionada.
                if (nomeRede.startsWith("\"") && nomeRede.endsWith("\"")) {
                    nomeRede = nomeRede.substring(1, nomeRede.length() - 1);
                }

                if(nomeRede.equals(redeSelecionada) && firstConnect) {
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    exibeDialogoConfiguracao();
                    firstConnect =false;
                    // The toast shows the SSID as the system returns it, quotes included.
                    String ssid = mainWifi.getConnectionInfo().getSSID();
                    Toast.makeText(getActivity().getApplicationContext(), ssid, Toast.LENGTH_LONG).show();

                }

            } else {
                firstConnect = true;
            }

        }
    }

    public void recarregaListaRedesWifi() {

        //Inicia BroatReceiver para atualizar a lista de WIFI Drome, no lugar do da carga anterior
        try {
            // Drops the receiver from the previous load. The exception thrown when none is
            // registered, as on the first call, is ignored.
            getActivity().unregisterReceiver(receiverWifi);
        }catch (Exception e){
        }
        receiverWifi = new WifiReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiverWifi, intentFilter);

        mainWifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager = mainWifi;
        // Wi-Fi is switched on before scanning, and results come back through the receiver.
        if(!mainWifi.isWifiEnabled()) {
            mainWifi.setWifiEnabled(true);
        }
        mainWifi.startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because a single permission is requested.
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getScanningResults();
        }
    }

    public void getScanningResults() {

        // redes_wifi starts empty on each scan, while the Drome lists only gain SSIDs not already
        // present. For example, a scan seeing HOME and DROME_WIFI_01 from two access points adds
        // three entries to redes_wifi and one row to the list.
        sb = new StringBuilder();
        redes_wifi = new ArrayList<String>();
        List<ScanResult> wifiScanList = mainWifi.getScanResults();

        for (int i = 0; i < wifiScanList.size(); i++) {
            // A case-sensitive substring match, so the marker may appear anywhere in the SSID.
            int indiceDrome = wifiScanList.get(i).SSID.indexOf("DROME_WIFI");
            redes_wifi.add(wifiScanList.get(i).SSID);
            if(indiceDrome>=0 && redes_wifi_drome.indexOf(wifiScanList.get(i).SSID)==-1) {
                redes_wifi_drome.add(wifiScanList.get(i).SSID);
                // Keeps the BSSID of the first access point seen with that SSID.
                detalhes_redes.add(wifiScanList.get(i).BSSID);
                icones_redes.add(R.mipmap.ic_settings_remote_black_24dp);

                /**
                 * As redes DROME encontrada serão automaticamente salvas
                 */
                String item = wifiScanList.get(i).SSID;
                // Each newly listed Drome network is saved with the same fixed key the click
                // handler uses.
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = "\"" + item + "\"";
                conf.preSharedKey = "\""+ "VsaDROME" +"\"";
                mainWifi.addNetwork(conf);
                mainWifi.saveConfiguration();
            }
        }

        if(redes_wifi_drome.isEmpty()){
            // The empty-state view is looked up in the activity layout, not in this fragment's
            // view.
            getActivity().findViewById(R.id.empty_list_item).setVisibility(View.VISIBLE);
        }else{
            getActivity().findViewById(R.id.empty_list_item).setVisibility(View.INVISIBLE);
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Desregistra broadcast quando a tela não está mais sendo utilizada ou destruída
     */
    @Override
    public void onPause()
    {
        // The receiver is registered again only through recarregaListaRedesWifi: on refresh, or
        // after a save attempt.
        super.onPause();
        try {
            getActivity().unregisterReceiver(receiverWifi);
        }catch (Exception e){
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            // If onPause already unregistered the receiver, the repeated call throws, and that
            // exception is ignored.
            getActivity().unregisterReceiver(receiverWifi);
        }catch (Exception e){
        }
    }


    /**
     * Builds the form whose spinner lists every SSID from the latest scan.
     */
    public void exibeDialogoConfiguracao(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.seleciona_wifi_drome, null);
        final Spinner spinner_wifi = (Spinner) dialogLayout.findViewById(R.id.spinner_redes_wifi);
        final EditText password = (EditText) dialogLayout.findViewById(R.id.password);
        final EditText porta = (EditText) dialogLayout.findViewById(R.id.porta);
        final Button btnSalvar = (Button) dialogLayout.findViewById(R.id.btnSalvar);

        ArrayAdapter adapter
                = new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_dropdown_item, redes_wifi);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_wifi.setAdapter(adapter);

        // Back or an outside tap rejoins the network recorded in idRedeAnterior.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(idRedeAnterior, true);
                    wifiManager.reconnect();
            }
        });

        btnSalvar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Needs a spinner choice and a password; the port may be left empty.
                if(!spinner_wifi.getSelectedItem().toString().isEmpty() && !password.getText().toString().isEmpty()) {

                    /**
                     * Verifica se há conexão com o WI-FI antes de executar a task
                     */
                    androidSystemUtil.exibeLoadingBar(getActivity());
                    ConnectivityManager connectivityManager
                            = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // Sends only while some network is active, normally the Drome network just
                    // joined.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        try {
                            // If the user JSON has no "id", JSONException skips the request and
                            // the loading bar stays up.
                            String usuario_id = usuario_logado.getString("id");
                            // Values go into the query as typed; e.g. ssid Casa, password 1234,
                            // porta 80 gives /cwjap.htm?ssid=Casa&password=1234&porta=80 after the
                            // device base.
                            url = Dominio.getDISPOSITIVO() + "/cwjap.htm?ssid="+spinner_wifi.getSelectedItem().toString()+"&password="+password.getText().toString()+"&porta="+porta.getText().toString();
                            new salvaConfiguracao().execute(url);
                        } catch (JSONException e) {
                        }
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
                    }

                }

            }
        });

        builder.setView(dialogLayout);
        dialog = builder.create();
        dialog.show();
    }

    public void eliminaRedesDromeSalvas(){
        // Removes every saved configuration whose SSID contains DROME_WIFI. Saved SSIDs are
        // quoted, which does not affect the substring match.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < wifiList.size(); i++) {
            int indiceDrome = wifiList.get(i).SSID.indexOf("DROME_WIFI");
            if(indiceDrome>=0) {
                wifiManager.removeNetwork(wifiList.get(i).networkId);
                wifiManager.saveConfiguration();
            }
        }
    }

    /**
     * The request runs in doInBackground; the reply is handled on the main thread in
     * onPostExecute.
     */
    private class  salvaConfiguracao extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            return Conexao.getDados(params[0],parametros);
        }

        @Override
        protected void onPostExecute(String result) {

            // Success means exactly ACK followed by a carriage return; null or any other reply
            // takes the else branch.
            if(result!=null && result.equals("ACK\r")){
                // Re-armed so a later connection to a Drome network can open the dialog again.
                firstConnect = true;
                wifiManager.disconnect();
                wifiManager.enableNetwork(idRedeAnterior, true);
                wifiManager.reconnect();
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
                androidSystemUtil.fechaLoadingBar(getActivity());
                Toast.makeText(getActivity().getApplicationContext(), "Dados salvos com sucesso", Toast.LENGTH_LONG).show();
                // The Handler is created in onPostExecute, on the main thread, and rescans 500 ms
                // after the reconnect request.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        recarregaListaRedesWifi();
                    }

                }, 500);

            }else{
                androidSystemUtil.fechaLoadingBar(getActivity());
                // On failure the device stays on the Drome network and the dialog stays open, so
                // the user can try again.
                recarregaListaRedesWifi();
                Toast.makeText(getActivity().getApplicationContext(), "Verifique se o dispositivo está ligado e na mesma rede WIFI.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
