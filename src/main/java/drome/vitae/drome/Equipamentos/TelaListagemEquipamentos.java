/*
 * Shows the logged-in user's equipment in a list grouped under sticky unit headers, loaded from
 * the server and filterable by a search field. onCreateView builds the views and adapter once,
 * then calls solicitaDados, which checks connectivity, sets the URL and POST parameters in fields
 * and starts the carregaEquipamentos task. That task posts in the background and, on the UI
 * thread, rebuilds the equipment list and the per-unit sensor list that the adapter shares,
 * computes the average alarm count and reapplies the current search filter. Swipe-to-refresh and
 * the refresh menu item repeat the same load, while header and row taps open detail screens
 * through Equipamentos_library.
 */
package drome.vitae.drome.Equipamentos;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Conexao;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.QrCodeScanner.TelaQrCodeScanner;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.Sensor;
import drome.vitae.drome.Unidade.Unidade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TelaListagemEquipamentos extends Fragment {

    /**
     * Inflated once and kept, so a later onCreateView call returns the same view tree without
     * reloading data.
     */
    private View rootView;
    private StickyListHeadersListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The adapter holds these same list objects, so they are cleared and refilled in place and
     * must never be reassigned.
     */
    private List<Equipamento> listaEquipamento;
    private List<Unidade> listaSensoresUnidade;
    private TextAwesome iconeSearchEquipamento;
    private EditText searchEquipamento;
    private EquipamentoListAdapter adapter;
    /**
     * Only 0 is ever assigned, and onPostExecute clears the lists when it is 0, so each response
     * replaces the list rather than appending.
     */
    private int start = 0;
    private int pagina = 0;
    private String url;
    /**
     * Read by carregaEquipamentos in the background thread, so it has to be set before the task is
     * executed.
     */
    private String parametros;
    /**
     * Holds the running sum of alarm counts during parsing and the average afterwards, and is
     * copied to the adapter.
     */
    public float media_alarmes = 0;
    Equipamentos_library equipamentosLibrary;
    AndroidSystemUtil androidSystemUtil;
    private JSONObject usuario_logado;
    private String usuario_logado_json;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // If the UI_fragment is not new, return the UI_fragment
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.tela_listagem_equipamentos,
                container, false);

        setHasOptionsMenu(true);
        androidSystemUtil = new AndroidSystemUtil();
        equipamentosLibrary = new Equipamentos_library(getActivity());

        Bundle bundle = this.getArguments();
        // Everything below depends on the user JSON in the arguments; without a bundle only the
        // bare inflated layout is returned.
        if (bundle != null) {
            usuario_logado_json = bundle.getString("usuario_logado_json");

            try {
                usuario_logado = new JSONObject(usuario_logado_json);
                listaEquipamento = new ArrayList<Equipamento>();
                listaSensoresUnidade = new ArrayList<Unidade>();
                adapter = new EquipamentoListAdapter(
                        getActivity().getApplicationContext(), listaEquipamento, listaSensoresUnidade);
                swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLaryout);
                listView = (StickyListHeadersListView) rootView.findViewById(R.id.listView);
                // The empty view is taken from the activity layout, not from rootView.
                listView.setEmptyView(getActivity().findViewById(R.id.empty_list_item));
                listView.setAdapter(adapter);

                iconeSearchEquipamento = (TextAwesome) rootView.findViewById(R.id.icone_search_equipamento);
                iconeSearchEquipamento.setVisibility(View.GONE);
                searchEquipamento = (EditText) rootView.findViewById(R.id.search_equipamento);
                // AllCaps upper-cases every typed character before it reaches the filter.
                searchEquipamento.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                searchEquipamento.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

                searchEquipamento.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(final CharSequence s, final int start,
                                              final int before, final int count) {
                        // Filters on each keystroke; the adapter's filter decides which rows
                        // match.
                        adapter.getFilter().filter(s);
                    }

                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start,
                                                  final int count, final int after) {
                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                    }
                });

                listView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                    @Override
                    public void onHeaderClick(StickyListHeadersListView stickyListHeadersListView, View view, int itemPosition, long headerId, boolean currentlySticky) {
                        // The header id reported by the adapter is passed on as the unit id; rows
                        // carry their unit id through setId_unidade_equipamento.
                        String id_unidade = String.valueOf(stickyListHeadersListView.getAdapter().getHeaderId(itemPosition));
                        Bundle bundle = new Bundle();
                        bundle.putString("usuario_logado_json", usuario_logado_json);
                        bundle.putString("id_unidade",id_unidade);
                        equipamentosLibrary.tela_detalhes_unidade(bundle);
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long vid) {

                        Equipamento equipamento = (Equipamento) parent.getAdapter().getItem(position);
                        String id_equipamento = equipamento.getId();
                        // Id "0" marks the placeholder row built for a unit with no equipment, so
                        // tapping it opens nothing.
                        if (!id_equipamento.equals("0")){
                            Bundle bundle = new Bundle();
                            bundle.putString("usuario_logado_json", usuario_logado_json);
                            bundle.putString("id_equipamento", id_equipamento);
                            equipamentosLibrary.tela_detalhes_equipamento(bundle);
                        }

                    }
                });

                // The first load runs only after the adapter is attached, so the response always
                // has a list to fill.
                start = 0;
                solicitaDados(start);

                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        start = 0;
                        solicitaDados(start);
                        // The spinner is stopped at once; progress is shown by the loading bar
                        // that solicitaDados opens instead.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

            } catch (JSONException e) {
                // Reached when the user JSON cannot be parsed; the fragment keeps its inflated
                // layout but no list, adapter or listeners.
                androidSystemUtil.fechaLoadingBar(getActivity());
                e.printStackTrace();
            }
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_search:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Acts as a toggle: a visible field is cleared, the filter reset to show all rows,
                // both views hidden and the keyboard closed.
                if (searchEquipamento.getVisibility() == View.VISIBLE) {
                    searchEquipamento.setText("");
                    adapter.getFilter().filter("");
                    iconeSearchEquipamento.setVisibility(View.GONE);
                    searchEquipamento.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(searchEquipamento.getWindowToken(), 0);
                } else {
                    // exibe o campo de busca para filtrar os equipamentos
                    iconeSearchEquipamento.setVisibility(View.VISIBLE);
                    searchEquipamento.setVisibility(View.VISIBLE);
                    searchEquipamento.requestFocus();
                    imm.showSoftInput(searchEquipamento, InputMethodManager.SHOW_IMPLICIT);
                }
                // Breaks rather than returning, so the result for the search item comes from the
                // superclass call at the end.
                break;
            case R.id.action_qr_code:
                //direciona para a tela QrCodeScanner
                Intent tela_qr_code = new Intent(getActivity(), TelaQrCodeScanner.class);
                // The scanner activity receives the same user JSON that this fragment was given.
                tela_qr_code.putExtra("usuario_logado_json", usuario_logado_json);
                startActivity(tela_qr_code);
                return true;
            case R.id.action_refresh:
                start = 0;
                // Same path as swipe-to-refresh: start reset to 0 so the reply replaces the list.
                solicitaDados(start);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The page argument is not read; the request only carries the user id.
     */
    private void solicitaDados(int page) {

        final ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active connected network only a toast is shown, no task runs and no loading bar
        // is opened.
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                // getString throws JSONException if the user object has no "id", which closes the
                // loading bar below.
                String id_usuario = usuario_logado.getString("id");
                // montando a url de conexao
                url = Dominio.getHOST() + "/equipamentos/getByUsuario";
                parametros = "id_usuario=" + id_usuario;
                // chama o carregamento dos equipamentos
                new carregaEquipamentos().execute(url);
                // Runs before the reply arrives, so the list still shows the old rows while the
                // request is pending.
                adapter.notifyDataSetChanged();

                // Opened after the task starts; onPostExecute closes it on a null reply, a JSON
                // error and a successful parse.
                androidSystemUtil.exibeLoadingBar(getActivity());
            } catch (JSONException e) {
                androidSystemUtil.fechaLoadingBar(getActivity());
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The equipment rows and the units with their sensors are cleared here.
     */
    private void limpaListView() {
        // Clears in place so the adapter, which holds these list objects, sees the change on the
        // next notify.
        listaEquipamento.clear();
        listaSensoresUnidade.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Classe interna que faz o acesso ao servidor para atualizar o grid
     */
    private class carregaEquipamentos extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Runs off the UI thread and uses the parametros field as it stands when the task
            // runs; a null return is treated as no reply in onPostExecute.
            return Conexao.postDados(urls[0], parametros);

        }

        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            if (result != null) {
                try {
                    if (start == 0) {
                        // Cleared only after a non-null reply has arrived, so a failed request
                        // leaves the previous rows on screen.
                        limpaListView();
                        media_alarmes = 0;
                    }

                    JSONObject jsonObj = new JSONObject(result);
                    // The array is read as text and reparsed; getString returns the JSON text of a
                    // nested array.
                    String equipamentos = jsonObj.getString("equipamentos");

                    JSONArray jsonArrayEquipamentos = new JSONArray(equipamentos);

                    // percorre todos os equipamentos
                    for (int i = 0; i < jsonArrayEquipamentos.length(); i++) {

                        JSONObject equipamentosObj = jsonArrayEquipamentos.getJSONObject(i);

                        String id = equipamentosObj.getString("id");
                        String nome = equipamentosObj.getString("nome");
                        String status = equipamentosObj.getString("status");
                        String tag_identificacao = equipamentosObj.getString("tag_identificacao");
                        String nome_sistema = equipamentosObj.getString("nome_sistema");
                        String id_unidades = equipamentosObj.getString("id_unidades");
                        String nome_unidade = equipamentosObj.getString("nome_unidade");
                        String sensores = equipamentosObj.getString("sensores");
                        String flag_alarmes = equipamentosObj.getString("flag_alarmes");
                        String cor = equipamentosObj.getString("cor");

                        Equipamento equipamento = new Equipamento();

                        // The text "null" is what getString yields for a JSON null; such an entry
                        // becomes a placeholder row with id "0", no icon and status "-".
                        if (nome.equals("null")) {
                            equipamento.setIcones_status(0);
                            id = "0";
                            nome = "Sem equipamento cadastrado";
                            tag_identificacao = "";
                            status = "-";
                        } else {
                            equipamento.setIcones_status(R.mipmap.ic_toys_black_24dp);
                            if (tag_identificacao.isEmpty()) {
                                tag_identificacao = "Sem Identificação";
                            }
                        }

                        equipamento.setId(id);
                        equipamento.setNome_equipamento(nome);
                        equipamento.setDetalhes_equipamento(tag_identificacao);
                        equipamento.setLocalidade_equipamento(nome_sistema + " - " + nome_unidade);
                        equipamento.setStatus_equipamento(status);
                        equipamento.setUnidade_equipamento(nome_unidade);
                        // id_unidades must be numeric text; anything else throws
                        // NumberFormatException, which the JSONException catch does not handle.
                        equipamento.setId_unidade_equipamento(Long.valueOf(id_unidades));
                        // Starts at "0"; each sensor with a non-null event overwrites it, so the
                        // last such sensor decides, e.g. events "found" then "ok" leave "0".
                        equipamento.setStatus_alarme("0");
                        equipamento.setFlag_alarme(flag_alarmes);
                        equipamento.setSensores(new ArrayList<Sensor>());
                        equipamento.setCor(cor);

                        //--------------------------------------------Processa Sensores---------------------------------------------------------------
                        JSONArray jsonArraySensores = new JSONArray(sensores);
                        for (int j = 0; j < jsonArraySensores.length(); j++) {
                            Sensor sensor = new Sensor();
                            JSONObject sensoresObj = jsonArraySensores.getJSONObject(j);
                            sensor.setData_hora_ultimo_registro(sensoresObj.getString("ultimo_registro_medicao"));
                            String evento_alarme = sensoresObj.getString("evento_alarme");

                            if (!evento_alarme.equals("null")) {
                                if (evento_alarme.equals("found")) {
                                    equipamento.setStatus_alarme("1");
                                } else {
                                    equipamento.setStatus_alarme("0");
                                }
                            }

                            // Formats with two decimals in the default locale, e.g. "23.456"
                            // becomes "23.46" (or "23,46" where the locale uses a comma).
                            if (!sensoresObj.getString("ultimo_dado").equals("null"))
                                sensor.setUltimo_dado_sensor(String.format("%.2f", Float.valueOf(sensoresObj.getString("ultimo_dado"))));
                            else sensor.setUltimo_dado_sensor("-");
                            String icone = sensoresObj.getString("icone");
                            // Drops the first three characters and turns hyphens into underscores,
                            // e.g. "abc-def-gh" becomes "def_gh"; a value shorter than three
                            // characters throws StringIndexOutOfBoundsException.
                            icone = icone.substring(3, icone.length()).replaceAll("-", "_");
                            sensor.setIcone_sensor(icone);

                            String unidade = sensoresObj.getString("unidade");
                            // The unit is appended even to "-", so a sensor with no reading and
                            // unit "V" shows "-V".
                            sensor.setUltimo_dado_sensor(sensor.getUltimo_dado_sensor() + unidade);

                            equipamento.getSensores().add(sensor);

                        }

                        String quantidade_alarmes = equipamentosObj.getString("quantidade_alarmes");

                        // A JSON null adds nothing to the sum. Any other non-numeric text makes
                        // Integer.valueOf throw NumberFormatException.
                        if (quantidade_alarmes.equals("null")) {
                            // A JSON null counts as zero alarms, so the entry still counts in the
                            // average's divisor.
                            quantidade_alarmes = "0";
                        }

                        int alarmes = Integer.valueOf(quantidade_alarmes);

                        equipamento.setQuantidade_alarme(alarmes);

                        // Placeholder rows count too, so with counts 2, null and 4 the sum is 6
                        // over 3 entries.
                        media_alarmes += alarmes;

                        listaEquipamento.add(equipamento);

                    }

                    //--------------------------------------------Processa Sensores_Unidades---------------------------------------------------------------
                    String dados_unidades = jsonObj.getString("dados_unidades");
                    JSONArray jsonArraySensoresUnidades = new JSONArray(dados_unidades);

                    for (int i = 0; i < jsonArraySensoresUnidades.length(); i++){
                        JSONObject unidadeObj = jsonArraySensoresUnidades.getJSONObject(i);

                        String unidade_id = unidadeObj.getString("id");
                        String unidade_nome = unidadeObj.getString("nome");
                        String sensores_unidade = unidadeObj.getString("sensores");

                        Unidade unidade = new Unidade();

                        unidade.setId_unidade(unidade_id);
                        unidade.setNome_unidade(unidade_nome);
                        unidade.setSensores_unidade(new ArrayList<Sensor>());

                        JSONArray jsonArraySensores_unidades = new JSONArray(sensores_unidade);

                        for (int j = 0; j < jsonArraySensores_unidades.length(); j++) {
                            Sensor sensor = new Sensor();
                            JSONObject sensoresObj = jsonArraySensores_unidades.getJSONObject(j);
                            // Unlike equipment sensors, unit sensors carry a colour and keep the
                            // raw event text instead of reducing it to a "0"/"1" flag.
                            sensor.setCor(sensoresObj.getString("cor"));
                            // Unit sensors use the key "ultimo_valor", where equipment sensors use
                            // "ultimo_dado"; the formatting is the same.
                            if (!sensoresObj.getString("ultimo_valor").equals("null"))
                                sensor.setUltimo_dado_sensor(String.format("%.2f", Float.valueOf(sensoresObj.getString("ultimo_valor"))));
                            else sensor.setUltimo_dado_sensor("-");
                            String icone = sensoresObj.getString("icone");
                            icone = icone.substring(3, icone.length()).replaceAll("-", "_");
                            sensor.setIcone_sensor(icone);

                            String unidade_sigla = sensoresObj.getString("unidade");
                            sensor.setUltimo_dado_sensor(sensor.getUltimo_dado_sensor() + unidade_sigla);

                            // The event string is stored as read, including the text "null" for a
                            // JSON null.
                            sensor.setUltimo_evento(sensoresObj.getString("evento_alarme"));

                            unidade.getSensores_unidade().add(sensor);

                        }

                        listaSensoresUnidade.add(unidade);
                    }

                    // Float division of the summed counts by the number of equipment entries, e.g.
                    // 6 / 3 gives 2.0.
                    media_alarmes = (media_alarmes/jsonArrayEquipamentos.length());
                    // Set on the adapter before the filter below triggers its refresh, so the
                    // refreshed rows use the new average.
                    adapter.media_alarmes = media_alarmes;

                    androidSystemUtil.fechaLoadingBar(getActivity());
                    // The empty view belongs to the activity layout, so it is looked up through
                    // getActivity(); the legend is in rootView.
                    if (jsonArrayEquipamentos.length() == 0) {
                        // With no equipment the empty view is shown and the legend hidden;
                        // otherwise the reverse.
                        getActivity().findViewById(R.id.empty_list_item).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.legenda_equipamento).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.empty_list_item).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.legenda_equipamento).setVisibility(View.VISIBLE);
                    }

                    // notificando listview sobre dados alterados, pelo filtro da busca atual
                    adapter.getFilter().filter(searchEquipamento.getText());

                } catch (JSONException e) {
                    // A missing key or malformed array stops parsing midway, so rows added before
                    // the error stay in the lists while the loading bar is closed.
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    e.printStackTrace();
                }
            } else {
                // A null reply means the post failed or returned nothing; the old rows stay and a
                // toast reports it.
                androidSystemUtil.fechaLoadingBar(getActivity());
                Toast.makeText(getActivity().getApplicationContext(),
                        "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }
    }
}
