/*
 * Tests the equipment list, whose rows come as WrapperViews that pair a unit header with an
 * equipment item. It covers what rows and headers show, taps on rows, headers and the placeholder
 * row, search by name or tag, refresh after a search, and an empty list that gets its reply while
 * off screen or after being left. abrirLista logs in, opens the list from the menu and waits for a
 * given row count.
 */
package drome.vitae.drome.Equipamentos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;


import drome.vitae.drome.R;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;
import drome.vitae.drome.Unidade.TelaDetalheUnidade;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaListagemEquipamentosTest extends TesteComServidor {

    private TelaMain tela;

    /** TelaMain → menu Equipamentos, waiting until the list holds its rows. */
    private ListView abrirLista(String email, String senha, final int linhas) {
        tela = abrirTelaMain(email, senha);
        shadowOf(tela).clickMenuItem(R.id.menu_equipamentos);
        assertTrue(telaAtual(tela) instanceof TelaListagemEquipamentos);
        final ListView lista = ((StickyListHeadersListView) tela.findViewById(R.id.listView)).getWrappedList();
        // The adapter can still be null before the first reply.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == linhas);
        return lista;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Texts of the views added to a sensors strip (values and icons). */
    private static String faixa(View v, int id) {
        ViewGroup g = (ViewGroup) v.findViewById(id);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof TextView) {
                s.append(((TextView) g.getChildAt(i)).getText()).append('|');
            }
        }
        return s.toString();
    }

    @Test
    public void listaEquipamentosPorUnidadeEAbreDetalhes() {
        ListView lista = abrirLista("ana@serraazul.example", "ana123", 4);

        // getView with a null convertView builds a fresh WrapperView, from which getItem and
        // getHeader give the two parts.
        WrapperView compressor = (WrapperView) lista.getAdapter().getView(0, null, lista);
        assertEquals("Compressor 01", texto(compressor.getItem(), R.id.txtTitle));
        assertEquals("CP-01", texto(compressor.getItem(), R.id.porta));
        assertTrue(faixa(compressor.getItem(), R.id.layout_detalhes_sensores).matches(".*°C\\|.*bar\\|"));
        // The status icon is animated for the compressor and not for the condensador. The refresh
        // test below ties a status of "0" to the animation's absence.
        assertNotNull(compressor.getItem().findViewById(R.id.icone_status_equipamento).getAnimation());
        assertEquals("Sala de Máquinas", texto(compressor.getHeader(), R.id.text));
        assertTrue(faixa(compressor.getHeader(), R.id.layout_detalhes_sensores_unidade).endsWith("°C|"));

        View condensador = ((WrapperView) lista.getAdapter().getView(1, null, lista)).getItem();
        assertEquals("Sem Identificação", texto(condensador, R.id.porta));
        assertNull(condensador.findViewById(R.id.icone_status_equipamento).getAnimation());

        WrapperView semEquipamento = (WrapperView) lista.getAdapter().getView(3, null, lista);
        assertEquals("Sem equipamento cadastrado", texto(semEquipamento.getItem(), R.id.txtTitle));
        assertEquals("Casa de Caldeiras", texto(semEquipamento.getHeader(), R.id.text));
        assertTrue(faixa(semEquipamento.getHeader(), R.id.layout_detalhes_sensores_unidade).endsWith("bar|"));

        // the placeholder row opens nothing
        lista.performItemClick(semEquipamento, 3, 3);
        assertTrue(telaAtual(tela) instanceof TelaListagemEquipamentos);

        // the header opens the unit
        semEquipamento.getHeader().performClick();
        assertTrue(telaAtual(tela) instanceof TelaDetalheUnidade);
        assertEquals("3", telaAtual(tela).getArguments().getString("id_unidade"));

        // a row opens the equipment
        tela.getSupportFragmentManager().popBackStackImmediate();
        lista.performItemClick(compressor, 0, 0);
        assertTrue(telaAtual(tela) instanceof TelaDetalheEquipamento);
        assertEquals("1", telaAtual(tela).getArguments().getString("id_equipamento"));
    }

    @Test
    public void buscaFiltraPeloNomeOuTagEFecharMostraTudo() throws Exception {
        final ListView lista = abrirLista("ana@serraazul.example", "ana123", 4);
        EditText busca = (EditText) tela.findViewById(R.id.search_equipamento);
        assertEquals(View.GONE, busca.getVisibility());

        shadowOf(tela).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, busca.getVisibility());
        busca.setText("evaporador");     // AllCaps: reaches the filter as "EVAPORADOR"
        esperar(() -> lista.getAdapter().getCount() == 1);
        assertEquals("Evaporador 01", ((Equipamento) lista.getAdapter().getItem(0)).getNome_equipamento());

        busca.setText("CP-0");   // by tag
        // The count is already 1 from the previous search, so the wait checks the row's id
        // instead.
        esperar(() -> ((Equipamento) lista.getAdapter().getItem(0)).getId().equals("1"));
        assertEquals(1, lista.getAdapter().getCount());

        shadowOf(tela).clickMenuItem(R.id.action_search);
        assertEquals(View.GONE, busca.getVisibility());
        esperar(() -> lista.getAdapter().getCount() == 4);

        // after a search, "Atualizar" still shows the server's new state: the compressor stopped
        servidor.dados().getJSONArray("equipamentos").getJSONObject(0).put("status", "0");
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperar(() -> ((WrapperView) lista.getAdapter().getView(0, null, lista)).getItem()
                .findViewById(R.id.icone_status_equipamento).getAnimation() == null);
    }

    @Test
    public void listaVaziaMostraAVisaoVazia() throws Exception {
        // Frigorífico Vale Verde's only unit moves to the other client
        servidor.dados().getJSONArray("unidades").getJSONObject(3).put("id_sistema", 1);
        tela = abrirTelaMain("carla@valeverde.example", "carla123");
        shadowOf(tela).clickMenuItem(R.id.menu_equipamentos);
        telaAtual(tela);
        // on to another screen before the reply; back on the list, the reply has been shown
        shadowOf(tela).clickMenuItem(R.id.menu_inicio);
        telaAtual(tela);
        esperarTarefas();
        tela.onBackPressed();
        assertTrue(telaAtual(tela) instanceof TelaListagemEquipamentos);
        // The legend is GONE, so the empty reply was applied although it came while another screen
        // was shown.
        assertEquals(View.GONE, tela.findViewById(R.id.legenda_equipamento).getVisibility());

        // left by Back before its reply
        shadowOf(tela).clickMenuItem(R.id.menu_equipamentos);
        // The list left by Back before its reply is not the one checked next: the earlier list on
        // the back stack is.
        voltarAntesDaResposta(tela);
        assertTrue(telaAtual(tela) instanceof TelaListagemEquipamentos);
    }
}
