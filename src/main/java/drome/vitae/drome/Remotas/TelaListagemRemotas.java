package drome.vitae.drome.Remotas;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment that lists the remotes of the logged-in user. It needs the argument
 * "usuario_logado_json", a JSON object with an "id" key. Tapping a row opens the details screen
 * with that same JSON and the remote's id.
 */
public class TelaListagemRemotas extends Fragment {

    /**
     * Kept across onCreateView calls, so the layout is inflated and the first request sent only
     * once per fragment instance.
     */
    private View rootView;
    private StickyListHeadersListView listView;
    private RemotaListAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is only ever cleared and refilled in place.
     * Assigning a new list here would leave the adapter showing the old one.
     */
    private List<Remota> listaRemotas;
    private SwipeRefreshLayout swipeRefreshLayout;
    Remotas_library remotasLibrary;
    AndroidSystemUtil androidSystemUtil;
    private String usuario_logado_json;
    private JSONObject usuario_logado;
    private TextAwesome iconeSearchRemota, iconeProgramacao;
    private EditText searchRemota;
    private String url;
    private String parametros;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // Returning the cached view skips all setup below, including the first solicitaDados call.
        if (rootView != null) {
            return rootView;
        }
        // Definização do Inflater
        rootView = layoutInflater.inflate(R.layout.tela_listagem_remotas, viewGroup, false);

        setHasOptionsMenu(true);
        androidSystemUtil = new AndroidSystemUtil();
        remotasLibrary = new Remotas_library(getActivity());

        Bundle bundle = this.getArguments();
        // Valida se o objeto Bundle é diferente de null
        if(bundle != null) {
            // With no arguments, none of the setup below runs. The bare layout is returned with no
            // adapter, listeners or request.
            usuario_logado_json = bundle.getString("usuario_logado_json");
            try {
                // If the JSON does not parse, the catch below runs and the view is returned
                // without a list or listeners.
                usuario_logado = new JSONObject(usuario_logado_json);
                // Instancia objeto de listaRemotas
                listaRemotas = new ArrayList<Remota>();
                // Instancia o objeto de Adapter recebendo um objeto de contexto e a listaRemotas
                adapter = new RemotaListAdapter(getActivity().getApplicationContext(), listaRemotas);
                // Instancia o objeto da SwipeRefreshLayout
                swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLaryout);
                // Instancia o objeto de listView
                listView = (StickyListHeadersListView) rootView.findViewById(R.id.listViewRemotas);
                // Instancia o objeto de view vazia
                listView.setEmptyView(getActivity().findViewById(R.id.empty_list_item));
                // Seta no objeto de listView!
                listView.setAdapter(adapter);
                // setImportantForAutofill exists only from API 26 (O), so older devices skip it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

                }
                // Instancia o objeto de ícone para busca de remota
                iconeSearchRemota = (TextAwesome) rootView.findViewById(R.id.icone_search_remota);
                // The search icon stays hidden until the search field is opened through
                // action_search.
                iconeSearchRemota.setVisibility(View.GONE);
                // Instancia o objeto de ícone para programação pendente
                iconeProgramacao = (TextAwesome) rootView.findViewById(R.id.icone_programacao);
                // Seta o ícone de procurar remota como invisível
                iconeSearchRemota.setVisibility(View.GONE);
                // Instancia campo de busca de remota
                searchRemota = (EditText) rootView.findViewById(R.id.search_remota);
                // Passa os filtros como todas maiúsculas
                searchRemota.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                // Seta a search como invisível
                searchRemota.setVisibility(View.GONE);
                // Adiciona um listener aguardando alterações no EditText
                searchRemota.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every keystroke reruns the adapter filter. The AllCaps input filter
                        // means the query always arrives in upper case.
                        adapter.getFilter().filter(s);
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Adiciona um listener para aguardar os clicks sobre os items da lista
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // The item is read back from the adapter by position, so the id sent matches
                    // the row at that position.
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        // Id da remota
                        String Id_remota = ((Remota) adapterView.getAdapter().getItem(i)).getId();
                        // Cria objeto de Bundle
                        Bundle bundle = new Bundle();
                        // Seta a String de json no bundle
                        bundle.putString("usuario_logado_json", usuario_logado_json);
                        // Seta o Id da remota selecionada no bundle
                        bundle.putString("id_remota", Id_remota);
                        // Chama o método de detalhes de remota
                        remotasLibrary.tela_detalhes_remota(bundle);

                    }
                });

                // Solicita dados das remotas ao servidor
                solicitaDados();

                // Seta aguardando ações sobre o swipe refresh layout
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    // The swipe spinner is cleared right away. Progress is shown by the loading
                    // bar that solicitaDados opens, not by the spinner.
                    @Override
                    public void onRefresh() {
                        // Solicita dados no servidor
                        solicitaDados();
                        // Seta o refresh como false
                        swipeRefreshLayout.setRefreshing(false);

                    }
                });
            } catch (JSONException e) {
                // Closes the loading bar even though none has been shown yet on this path.
                androidSystemUtil.fechaLoadingBar(getActivity());
                e.printStackTrace();
            }
        }

        // Retorna o rootView
        return rootView;

    }

    // Captura os clicks nos menus
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Objeto de menu recebe o id do item selecionado
        int id = item.getItemId();

        // Used only by the search case.
        InputMethodManager imm;

        // Switch com todas as opções de menu
        switch (id) {
            // Lê um qrcode
            case R.id.action_qr_code:
                // The scanner screen gets the same user JSON that this fragment received.
                Intent intent = new Intent(getActivity(), TelaQrCodeScanner.class);
                intent.putExtra("usuario_logado_json", usuario_logado_json);
                startActivity(intent);
                return true;
            // Menu de Refresh
            case R.id.action_refresh:
                // Solicita dados no servidor
                solicitaDados();
                // Returning true marks the refresh as handled here.
                return true;
            // Menu de Search
            case R.id.action_search:
                    // Busca o gerenciador de teclado
                    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Valida se o campo de busca está visível
                    if(searchRemota.getVisibility() == View.VISIBLE) {
                        // Seta o texto do campo como vazio
                        searchRemota.setText("");
                        // Limpa o adapter removendo a busca
                        adapter.getFilter().filter("");
                        // Seta o ícone de busca como invisible
                        iconeSearchRemota.setVisibility(View.GONE);
                        // Seta o campo de busca como invisible
                        searchRemota.setVisibility(View.GONE);
                        // Remove o teclado
                        imm.hideSoftInputFromWindow(searchRemota.getWindowToken(), 0);
                    }else {
                        // Seta o ícone de busca como visibile
                        iconeSearchRemota.setVisibility(View.VISIBLE);
                        // Seta o campo de busca como visible
                        searchRemota.setVisibility(View.VISIBLE);
                        // Seta o foco do EditText
                        searchRemota.requestFocus();
                        // Exibe o teclado
                        imm.showSoftInput(searchRemota, InputMethodManager.SHOW_IMPLICIT);
                    }
                // Unlike the other cases, search falls through to the super call, so its result is
                // returned rather than true.
                break;

            // Unknown menu ids are left to the super implementation.
            default:
                break;
        }
        // Valida o menu selecionado
        return super.onOptionsItemSelected(item);
    }
    // Método de solicitar dados
    private void solicitaDados() {
        // Instancia o gerenciador de conexão
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Instancia o objeto de network info
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Valida se a conexão é nula ou não está connectada
        if(networkInfo == null || !networkInfo.isConnected()) {
            // With no network, no request is sent and the list keeps whatever it already shows.
            Toast.makeText(getActivity().getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        } else {
            try {
                // Método de consultar remota do servidor
                String id_usuario = usuario_logado.getString("id");
                // url and parametros are stored in fields. The background task reads parametros
                // from the field, not from its arguments. For one user it is always
                // "id_usuario=<id>", e.g. "id_usuario=7".
                url = Dominio.getHOST() + "/remotas/getRemotas";
                // Parâmetros da requisição
                parametros = "id_usuario="+id_usuario;
                // Executa a asyncTask carregaRemotas
                new TelaListagemRemotas.carregaRemotas().execute(url);
                // Shown after the task starts. onPostExecute closes it on every path: success,
                // JSON error or null response.
                androidSystemUtil.exibeLoadingBar(getActivity());
            } catch (JSONException e) {
                // Reached when the user JSON has no "id". No task was started, so only the bar is
                // closed.
                androidSystemUtil.fechaLoadingBar(getActivity());
                e.printStackTrace();
            }
        }
    }

    // Método de consultar remotas
    private class carregaRemotas extends AsyncTask<String, Void, String> {
        // Método que executa em plano de fundo na thread doInBackground
        @Override
        protected String doInBackground(String... urls) {
            // Chama a classe de conexão e executa o método pegando o return em dados, submete a url que recebe
            // por parâmetro e por fim os parâmetros da requisição
            return Conexao.postDados(urls[0], parametros);
        }
        // Método que executa na thread principal onPostExecute
        @Override
        protected void onPostExecute(String result) {
            // the screen was closed before the reply
            if (getActivity() == null) return;
            // Verifica se retornou algo em dados
            if(result != null) {
                // The list is cleared only after a non-null response, so a failed request keeps
                // the previous rows. Clearing happens before parsing, so text that is not a JSON
                // array leaves the list empty. Rows are reversed after parsing: a response A, B, C
                // is shown as C, B, A. The empty view is looked up in the activity and set to
                // INVISIBLE rather than GONE when rows exist.
                try {
                    // Método que irá limpar a lista
                    limpaListView();
                    // Recebe o retorno do servidor e converte para array
                    JSONArray jsonArray = new JSONArray(result);
                    // for para adicionar o conteúdo
                    for(int i =0; i < jsonArray.length(); i++) {
                        // Instancia o objeto de json
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Recebe o id da remota
                        String id = jsonObject.getString("id");
                        // Recebe o nome da remota
                        String nomeRemota = jsonObject.getString("nome");
                        // Every key read here must be present. One missing key throws, aborts the
                        // loop and leaves the rows added so far in the list. id_cliente must also
                        // parse as a long, because of Long.valueOf below.
                        String id_cliente = jsonObject.getString("id_cliente");
                        String nomeCliente = jsonObject.getString("nome_cliente");
                        String status = jsonObject.getString("status");
                        String ip = jsonObject.getString("ultimo_ip");
                        String porta = jsonObject.getString("porta");
                        String identificador = jsonObject.getString("identificador");
                        String nomeSitema = jsonObject.getString("nome_sistema");
                        String nomeUnidade = jsonObject.getString("nome_unidade");
                        String modelo = jsonObject.getString("modelo");
                        String conectividade = jsonObject.getString("conectividade");
                        // Must be an int value. Text that does not convert makes getInt throw,
                        // with the same effect as a missing key.
                        int programacao_pendente = jsonObject.getInt("programacao_pendente");

                        // Instancia o objeto de remota
                        Remota remota = new Remota();
                        // Seta o id na remota
                        remota.setId(id);
                        // Seta o nome na remota
                        remota.setNome_remota(nomeRemota);
                        // Seta o Id do cliente
                        remota.setId_cliente_remota(Long.valueOf(id_cliente));
                        // Seta o nome do cliente a qual a remota pertence
                        remota.setNome_cliente_remota(nomeCliente);
                        // Seta o ip a qual a remota está conectada
                        remota.setIp_remota("IP: "+ip);
                        // Seta a porta de conexão da remota
                        remota.setPorta_remota("Porta: "+porta);
                        // Seta o identificador da remota
                        remota.setIdentificador_remota("Identificador: "+identificador);
                        // Seta a localidade da remota
                        remota.setLocalidade_remota("Sistema: "+nomeSitema+" | Unidade: "+nomeUnidade);
                        // Seta o status da remota
                        remota.setStatus_remota(status);
                        // Seta o modelo e a conectividade da remota
                        remota.setModelo_remota(modelo+" - "+conectividade);
                        // Seta se existe programações pendentes
                        remota.setProgramacao_pendente(programacao_pendente);
                        // Seta o Ícone
                        remota.setIcon_remota(R.mipmap.rss);

                        // Adiciona os itens na lista
                        listaRemotas.add(remota);

                    }
                    // Inverte o array de remotas
                    Collections.reverse(listaRemotas);
                    // Fecha o loading bar
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    // Verifica se o array veio vazio
                    if (jsonArray.length() == 0) {
                        // Seta o empty__list_item como visívl
                        getActivity().findViewById(R.id.empty_list_item).setVisibility(View.VISIBLE);
                    } else {
                        // Seta o empty__list_item como não visível
                        getActivity().findViewById(R.id.empty_list_item).setVisibility(View.INVISIBLE);
                    }
                    // Notifica o adapter para atualizar o objeto, pelo filtro da busca atual
                    adapter.getFilter().filter(searchRemota.getText());

                } catch (JSONException e) {
                    // After a parse error the list may be empty or only partly filled, and the
                    // adapter is not notified here.
                    androidSystemUtil.fechaLoadingBar(getActivity());
                    e.printStackTrace();
                }
            } else {
                // Fecha o loading bar
                androidSystemUtil.fechaLoadingBar(getActivity());
                // Exibe o Toast
                Toast.makeText(getActivity().getApplicationContext(), "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Método de limpar a listView
    private void limpaListView() {
        // limpa a lista de remotas
        listaRemotas.clear();
        // Notifica o Adapter para atualizar o Objeto
        adapter.notifyDataSetChanged();
    }
}
