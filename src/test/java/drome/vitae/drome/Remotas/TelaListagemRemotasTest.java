/*
 * Covers the remotes list opened from TelaMain's menu against the test server: row contents, the
 * client header, the search filter, refreshing after a search, a failed refresh and an empty
 * reply. abrirLista and the later checks poll with esperar because the adapter is set and filled
 * some time after the menu click. The StickyListHeadersListView wraps a plain ListView, so rows
 * are built through its adapter and clicks go to getWrappedList.
 */
package drome.vitae.drome.Remotas;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import drome.vitae.drome.Dominio;
import drome.vitae.drome.R;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaListagemRemotasTest extends TesteComServidor {

    /** Opens "Remotas" from TelaMain's menu and waits until the list shows the given number of rows. */
    private StickyListHeadersListView abrirLista(TelaMain tela, final int linhas) {
        shadowOf(tela).clickMenuItem(R.id.menu_remotas);
        final StickyListHeadersListView lista = telaAtual(tela).getView().findViewById(R.id.listViewRemotas);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is checked for null first because it may not be set yet when polling
                // starts.
                return lista.getAdapter() != null && lista.getAdapter().getCount() == linhas;
            }
        });
        return lista;
    }

    private static View linha(StickyListHeadersListView lista, int posicao) {
        // Builds a fresh row with the wrapped ListView as parent; the cast to ListAdapter is what
        // gives access to getView.
        return ((ListAdapter) lista.getAdapter()).getView(posicao, null, lista.getWrappedList());
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listaAsRemotasDoUsuarioComCabecalhoDoClienteEAbreODetalhe() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        StickyListHeadersListView lista = abrirLista(tela, 4);

        // The server sends remotes 1..4; the list shows them reversed
        View casaDeCaldeiras = linha(lista, 1);
        assertEquals("Remota Casa de Caldeiras", texto(casaDeCaldeiras, R.id.txtTitle));
        assertEquals("IP: 203.0.113.12", texto(casaDeCaldeiras, R.id.ip));
        assertEquals("Porta: 8082", texto(casaDeCaldeiras, R.id.porta));
        assertEquals("Identificador: DRM-0003", texto(casaDeCaldeiras, R.id.identificador));
        // Only the pattern is checked, so any system and unit names pass.
        assertTrue(texto(casaDeCaldeiras, R.id.localidade).matches("Sistema: .+ \\| Unidade: .+"));
        assertEquals("DROME RTU-200 - Wi-Fi", texto(casaDeCaldeiras, R.id.modelo));
        assertEquals(View.VISIBLE, casaDeCaldeiras.findViewById(R.id.icone_programacao).getVisibility());
        // A color filter on the icon marks an online remote; the search test shows it appearing
        // once the spare remote's status becomes "1". Row 0 (the spare) has none.
        assertNotNull(((ImageView) casaDeCaldeiras.findViewById(R.id.imgIcon)).getColorFilter());

        View reserva = linha(lista, 0);
        assertEquals("Remota Reserva", texto(reserva, R.id.txtTitle));
        assertEquals(View.GONE, reserva.findViewById(R.id.icone_programacao).getVisibility());
        assertNull(((ImageView) reserva.findViewById(R.id.imgIcon)).getColorFilter());

        StickyListHeadersAdapter adaptador = lista.getAdapter();
        // Row 0's header id is 1, and its header view shows that client's name.
        assertEquals(1, adaptador.getHeaderId(0));
        assertEquals("Laticínios Serra Azul", texto(adaptador.getHeaderView(0, null, lista), R.id.text));

        // Position 1 opens remote id 3, the third remote from the server, which agrees with the
        // reversed order.
        lista.getWrappedList().performItemClick(casaDeCaldeiras, 1, 1);
        assertTrue(telaAtual(tela) instanceof TelaDetalheRemota);
        assertEquals("3", telaAtual(tela).getArguments().getString("id_remota"));
    }

    private static void esperarLinhas(final StickyListHeadersListView lista, final int linhas) {
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter().getCount() == linhas;
            }
        });
    }

    @Test
    public void buscaFiltraPorNomeOuClienteEToqueAbreALinhaFiltrada() throws Exception {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        StickyListHeadersListView lista = abrirLista(tela, 4);
        EditText busca = telaAtual(tela).getView().findViewById(R.id.search_remota);
        // The search box stays hidden until the search action is tapped.
        assertEquals(View.GONE, busca.getVisibility());

        shadowOf(tela).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, busca.getVisibility());
        // The lower-case query matches the capitalised title, so the filter ignores case.
        busca.setText("câmara");
        esperarLinhas(lista, 1);
        assertEquals("Remota Câmara de Estocagem", texto(linha(lista, 0), R.id.txtTitle));
        // Matches all four rows through the client name rather than the remote names.
        busca.setText("serra azul");
        esperarLinhas(lista, 4);
        busca.setText("vale");
        esperarLinhas(lista, 0);
        busca.setText("reserva");
        esperarLinhas(lista, 1);

        lista.getWrappedList().performItemClick(linha(lista, 0), 0, 0);
        // The filtered row opens remote 4, the spare remote.
        assertEquals("4", telaAtual(tela).getArguments().getString("id_remota"));

        // Closing the search shows every remote again
        tela.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(tela).clickMenuItem(R.id.action_search);
        assertEquals(View.GONE, busca.getVisibility());
        esperarLinhas(lista, 4);

        // after a search, "Atualizar" still shows the server's new state: the spare remote online
        servidor.dados().getJSONArray("remotas").getJSONObject(3).put("status", "1");
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) linha(lista, 0).findViewById(R.id.imgIcon)).getColorFilter() != null;
            }
        });
    }

    @Test
    public void semRespostaMantemAsLinhasESemRemotasMostraAVisaoVazia() throws Exception {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        final StickyListHeadersListView lista = abrirLista(tela, 4);

        // Sends the refresh to a path where it fails with the no-reply toast; the four rows
        // already shown must stay.
        Dominio.setHOST(servidor.url() + "/fora");
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Sem resposta do servidor...".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(4, lista.getAdapter().getCount());

        // The host is restored before the server's list is emptied, so this refresh succeeds with
        // zero remotes.
        Dominio.setHOST(servidor.url());
        servidor.dados().put("remotas", new JSONArray());
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        final View vazio = tela.findViewById(R.id.empty_list_item);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter().getCount() == 0 && vazio.getVisibility() == View.VISIBLE;
            }
        });

        // the list opened again and left by Back before its reply
        shadowOf(tela).clickMenuItem(R.id.menu_remotas);
        voltarAntesDaResposta(tela);
        // After Back the list screen is current again.
        assertTrue(telaAtual(tela) instanceof TelaListagemRemotas);
    }
}
