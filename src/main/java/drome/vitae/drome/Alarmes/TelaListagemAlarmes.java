/*
 * Shows a pageable, searchable list of alarms for a user, a unit or one equipment, chosen by the
 * fragment arguments. onCreateView reads the arguments, wires the list, search field, scroll,
 * click and swipe listeners, and asks for the first page. solicitaDados picks the endpoint and
 * starts a carregaAlarmes task, whose onPostExecute parses the reply into listaAlarmes and re-runs
 * the adapter filter to show it. The fields start, pagina and isLoading are shared by the scroll
 * listener, the refresh paths and the task, and carry the paging state between them. Taps open the
 * detail screen through Alarmes_library.
 */
package drome.vitae.drome.Alarmes;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Conexao;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.QrCodeScanner.TelaQrCodeScanner;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.Sensores_library;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelaListagemAlarmes extends Fragment {

    /**
     * Parsed from usuario_logado_json in onCreateView; solicitaDados reads its "id" for the
     * per-user request.
     */
    private JSONObject usuario_logado;
    private String usuario_logado_json;
    /**
     * When set, id_equipamento takes priority over id_unidade; with neither set, alarms are
     * fetched by user.
     */
    private String id_equipamento = null;
    private String id_unidade = null;
    /**
     * The same list object the adapter captures as its original data; tasks add to it and the
     * filter rebuilds the shown list from it.
     */
    private List<Alarme> listaAlarmes;
    private AlarmeListAdapter adapter;

    /**
     * Last URL and form body built by solicitaDados and handed to the task at execute.
     */
    private String url;
    private String parametros;

    private View rootView;
    private ListView listView;
    private TextAwesome iconeSearchAlarmes;
    private EditText searchAlarmes;

    /**
     * Offset sent to the server; each request keeps its own copy, and in onPostExecute 0 or less
     * means the list is cleared first.
     */
    private int start = 0;
    /**
     * Page counter; each page request sets start to pagina * 100.
     */
    private int pagina = 0;

    AndroidSystemUtil androidSystemUtil;
    Alarmes_library alarmes_library;
    Sensores_library sensores_library;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only by the end-of-list scroll, which it blocks from asking for another page while one
     * is pending; a reply or paginaFalhou clears it.
     */
    private boolean isLoading = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept across back-stack returns, so coming back shows the same list and
        // paging state without a new request.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.tela_listagem_alarmes, container, false);
        setHasOptionsMenu(true);
        androidSystemUtil = new AndroidSystemUtil();
        sensores_library = new Sensores_library(getActivity());
        alarmes_library = new Alarmes_library(getActivity());


        // Bundle.getString returns null for a missing key, so an absent id_equipamento or
        // id_unidade stays null.
        Bundle args = getArguments();
        if(args != null)
        {
            usuario_logado_json = args.getString("usuario_logado_json");
            id_equipamento = args.getString("id_equipamento");
            id_unidade = args.getString("id_unidade");
        }

        // The rest of the setup sits inside this try, so a JSONException from the user JSON skips
        // the list wiring and the first request.
        try {
            usuario_logado = new JSONObject(usuario_logado_json);

            //TRABALHANDO COM O LISTVIEW
            listaAlarmes = new ArrayList<Alarme>();
            adapter = new AlarmeListAdapter(getActivity().getApplicationContext(), listaAlarmes);

            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLaryout);
            listView = (ListView) rootView.findViewById(R.id.listView);
            // The empty view is looked up in the activity layout, not in rootView.
            listView.setEmptyView(getActivity().findViewById(R.id.empty_list_item));
            listView.setAdapter(adapter);

            iconeSearchAlarmes = (TextAwesome) rootView.findViewById(R.id.icone_search_alarme);
            iconeSearchAlarmes.setVisibility(View.GONE);


            searchAlarmes = (EditText) rootView.findViewById(R.id.search_alarmes);

            // filtro todo em maiusculo
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.AllCaps();
            searchAlarmes.setFilters(FilterArray);
            searchAlarmes.setVisibility(View.GONE);

            // Each keystroke re-runs the filter over the full list with the current text.
            searchAlarmes.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    (TelaListagemAlarmes.this).adapter.getFilter().filter(s);

                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    //ao parar no fim da lista, carrega a proxima pagina
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (listView.getLastVisiblePosition() == listaAlarmes.size() - 1) && isLoading == false && start >= 0) {
                        isLoading = true;
                        pagina++;
                        start = pagina * 100;
                        solicitaDados(start);
                    }

                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            //clique da listview
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                    // The item comes from the adapter, so with a search active it is the filtered
                    // row at that position.
                    Alarme alarme = (Alarme) adapter.getAdapter().getItem(position);
                    String id_dado_alarme = alarme.getId();

                    Bundle parametros_detalhe_dado = new Bundle();
                    parametros_detalhe_dado.putString("usuario_logado_json", usuario_logado_json);
                    parametros_detalhe_dado.putString("id_dado_alarme", id_dado_alarme);
                    alarmes_library.tela_detalhes_dado_alarme( parametros_detalhe_dado );


                }
            });

            start = 0;
            solicitaDados(start);

            // Swipe resets paging and reloads from offset 0; the spinner is stopped at once, and
            // the loading bar from solicitaDados shows progress instead.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {

                    start = 0;
                    pagina = 0;
                    solicitaDados(start);
                    swipeRefreshLayout.setRefreshing(false);


                }
            });



        } catch (JSONException e) {}
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Same reset as the swipe refresh.
                start = 0;
                pagina = 0;
                solicitaDados(start);
                return true;

            case R.id.action_qr_code:
                Intent tela_qr_code_scanner = new Intent(getActivity(), TelaQrCodeScanner.class);
                tela_qr_code_scanner.putExtra("usuario_logado_json", usuario_logado_json);
                startActivity(tela_qr_code_scanner);
                return true;

            case R.id.action_search:
                // The same menu item shows and hides the search field; hiding it clears the filter.
                if (searchAlarmes.getVisibility() == View.VISIBLE) {
                    searchAlarmes.setText("");
                    iconeSearchAlarmes.setVisibility(View.GONE);
                    searchAlarmes.setVisibility(View.GONE);
                } else {
                    iconeSearchAlarmes.setVisibility(View.VISIBLE);
                    searchAlarmes.setVisibility(View.VISIBLE);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Asks for one page at the given offset if the device has a connected network; otherwise it
     * shows a toast and rolls the page back through paginaFalhou. The endpoint depends on which id
     * came in the arguments, and the offset goes in the form body, e.g. "id_unidade=7&start=100".
     */
    private void solicitaDados(int start) {

        //Verifica conexao:
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        //Verifica se existe conexao e inicia a requisicao:
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                // Read even when an equipment or unit id is used; a missing "id" makes getString
                // throw, and no request is made.
                String id_usuario = usuario_logado.getString("id");

                //com este parametro, os alarmes sao buscados por equipamento
                if(id_equipamento != null){
                    url = Dominio.getHOST() + "/alarmes/getNovosAlarmesByEquipamento";
                    parametros = "id_equipamento=" + id_equipamento + "&start=" + start;
                }
                else if(id_unidade != null){
                    url = Dominio.getHOST() + "/alarmes/getNovosAlarmesByUnidade";
                    parametros = "id_unidade=" + id_unidade + "&start=" + start;
                }
                else{
                    url = Dominio.getHOST() + "/alarmes/getNovosAlarmesByUsuario";
                    parametros = "id_usuario=" + id_usuario + "&start=" + start;
                }

                        // The task takes parametros with execute and keeps the start it was created
                        // with, so a later request cannot change them.
                        new carregaAlarmes().execute(url, parametros);
                        // onPostExecute closes it after a success, a parse error or a null reply.
                        androidSystemUtil.exibeLoadingBar(getActivity());

            } catch (JSONException e) {}
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
            paginaFalhou(start);
        }
    }

    // a page that could not be asked for or read is asked again at the next scroll
    private void paginaFalhou(int start) {
        // Only a later page is rolled back: for start 200, pagina drops from 2 to 1 and the next
        // end-of-list scroll computes 200 again; a failed first page leaves pagina at 0.
        if (start > 0) pagina--;
        isLoading = false;
    }

    /**
     * Empties the shared list in place, keeping the object the adapter captured as its original
     * data.
     */
    private void limpaListView() {
        listaAlarmes.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts the URL and body off the main thread and, back on it, turns the reply into Alarme
     * objects; a null reply counts as a failed request.
     */
    private class carregaAlarmes extends AsyncTask<String, Void, String> {

        /**
         * Copied from start when the task is constructed, in solicitaDados right before execute.
         */
        private final int startPedido = start;

        @Override
        //envia os parametros e retorna a resposta do servidor com os alarmes
        protected String doInBackground(String... uri) {
            // uri[0] is the URL and uri[1] the form body, as passed by solicitaDados.
            return Conexao.postDados(uri[0], uri[1]);
        }

        @Override
        protected void onPostExecute(String resultado) {

            // the screen was closed before the reply
            if (getActivity() == null) return;

            if (resultado != null) {

                try {

                    // The offset this request was sent with, not the start of a later request.
                    if(startPedido <= 0)
                        limpaListView();

                    JSONObject jsonObject = new JSONObject(resultado);
                    // Read through getString and parsed again, which accepts the array either
                    // nested or as JSON text.
                    String aux = jsonObject.getString("alarmes_novos");
                    JSONArray jsonArray = new JSONArray(aux);

                    for (int i = 0; i < (jsonArray.length()); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Every key is read with getString, so a missing key throws JSONException,
                        // leaving rows added before it in the list and rolling the page back.
                        String id_alarme = object.getString("id");
                        String nome_alarme = object.getString("nome");
                        String evento_alarme = object.getString("evento");
                        String data_hora = object.getString("data_hora");
                        String valor_referencia = object.getString("valor_referencia");
                        String valor_lido = object.getString("valor_lido");
                        String sistema = object.getString("sistema");
                        String unidade = object.getString("unidade");
                        String equipamento = object.getString("equipamento");
                        String escalavel = object.getString("escalavel");
                        String visualizado = object.getString("visualizado");
                        String en_unid_medida = object.getString("unidade_grandeza_sensor");

                        Alarme alarme = new Alarme();

                        alarme.setId(id_alarme);
                        alarme.setNome_alarme(nome_alarme);
                        alarme.setData_hora_alarme(data_hora);
                        // Example: reference 30, reading 35 and unit "°C" give "Referência: 30°C |
                        // Leitura: 35°C".
                        alarme.setDetalhes_alarme("Referência: "+valor_referencia+en_unid_medida+" | Leitura: "+valor_lido+en_unid_medida);
                        alarme.setEventos_alarme(evento_alarme);
                        alarme.setVisualizado_alarmes(visualizado);

                        //adiciona na lista
                        listaAlarmes.add(alarme);

                        // A JSON null read with getString comes back as the text "null", so both
                        // it and an empty string drop the equipment part: "S - U" instead of "S -
                        // U - E".
                        if(equipamento.isEmpty() || equipamento.equals("null"))
                        {
                            alarme.setLocalidade_alarme( sistema +" - "+ unidade);
                        }
                        else{
                            alarme.setLocalidade_alarme( sistema +" - "+ unidade + " - "+equipamento);
                        }


                    }

                    androidSystemUtil.fechaLoadingBar(getActivity());
                    // The empty view appears only when this reply had no rows and the list holds
                    // nothing; the legend is then hidden.
                    if(jsonArray.length() == 0 && listaAlarmes.size() == 0) {
                        getActivity().findViewById(R.id.empty_list_item).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.legenda_alarme).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.empty_list_item).setVisibility(View.INVISIBLE);
                    }
                    (TelaListagemAlarmes.this).adapter.getFilter().filter(searchAlarmes.getText());
                    // Cleared here and, through paginaFalhou, in both failure branches below.
                    isLoading = false;

                } catch (JSONException e) {
                    e.printStackTrace();
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    paginaFalhou(startPedido);
                }
            } else {
                (TelaListagemAlarmes.this).androidSystemUtil.fechaLoadingBar(getActivity());
                Toast.makeText( (TelaListagemAlarmes.this).getActivity().getApplicationContext() , "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
                paginaFalhou(startPedido);
            }


        }

    }

}
