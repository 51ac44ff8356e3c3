/*
 * Tests the alarm list screen against the test server's occurrence data, opened either from the
 * main screen's menu or through the same bundle that the detail screens pass. Each test logs in
 * with abrirTelaMain and keeps the main activity in tela. The helpers keep the current ListView in
 * lista, so alarme, rolarAteOFim and assertIcone work only after abrirPeloMenu, abrirPor or
 * esperarLinhas has set it. Expected rows come from servidor.ocorrencias(), filtered by sensor and
 * reversed, and are compared with the adapter row by row through their ids. Scrolling to the last
 * row drives the paging.
 */
package drome.vitae.drome.Alarmes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import drome.vitae.drome.Dominio;
import drome.vitae.drome.Equipamentos.Equipamentos_library;
import drome.vitae.drome.R;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaListagemAlarmesTest extends TesteComServidor {

    private TelaMain tela;
    private ListView lista;

    /**
     * Logs in, picks the alarms menu item and waits for exactly 100 rows, which is the size of the
     * first page as these tests assert it. Later rows load only through rolarAteOFim.
     */
    private void abrirPeloMenu() {
        tela = abrirTelaMain("ana@serraazul.example", "ana123");
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.menu_alarmes));
        esperarLinhas(100);
    }

    /** As TelaDetalheEquipamento and TelaDetalheUnidade open the list of their alarms. */
    private void abrirPor(String chave, String id) {
        // The bundle carries one key, id_equipamento or id_unidade, plus the logged-in user's JSON
        // copied from the main activity's intent, so tela must already be set.
        Bundle b = new Bundle();
        b.putString(chave, id);
        b.putString("usuario_logado_json", tela.getIntent().getStringExtra("usuario_logado_json"));
        new Equipamentos_library(tela).tela_alarmes_equipamento(b);
        telaAtual(tela);
        lista = (ListView) tela.findViewById(R.id.listView);
        // An equipment with no alarms never gets a row, so the wait also ends when the legend goes
        // GONE, which the screen does once it has shown an empty reply.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter().getCount() > 0 || tela.findViewById(R.id.legenda_alarme).getVisibility() == View.GONE;
            }
        });
    }

    private void esperarLinhas(final int n) {
        // The list view is looked up again on the current screen, because the fragment shown may
        // have changed since lista was last set.
        telaAtual(tela);
        lista = (ListView) tela.findViewById(R.id.listView);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter().getCount() == n;
            }
        });
    }

    /** The list stops at its last row and the scroll ends, as the ListView tells its listener. */
    private void rolarAteOFim() {
        // Robolectric does not scroll by itself. The selection is moved to the last row and the
        // looper is run so the layout settles, and then the list's own scroll listener is handed
        // SCROLL_STATE_IDLE, as at the end of a real fling. In these tests that is what asks for
        // the next page.
        lista.setSelection(lista.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lista).getOnScrollListener().onScrollStateChanged(lista, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private Alarme alarme(int i) {
        return (Alarme) lista.getAdapter().getItem(i);
    }

    private String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    /** Occurrences of the given sensors, newest first, as the server lists them. */
    private List<JSONObject> ocorrenciasDosSensores(Integer... sensores) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : servidor.ocorrencias()) {
            if (Arrays.asList(sensores).contains(o.getInt("id_sensor"))) {
                l.add(0, o);
            }
        }
        return l;
    }

    /**
     * A fresh row view is built for the position. Its drawable's source resource id is read
     * through the shadow, and its colour filter is compared with an equal SRC_ATOP
     * PorterDuffColorFilter of the expected colour.
     */
    private void assertIcone(int linha, int desenho, int cor) {
        ImageView icone = (ImageView) lista.getAdapter().getView(linha, null, lista).findViewById(R.id.imgIcon);
        assertEquals(desenho, shadowOf(icone.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(cor, PorterDuff.Mode.SRC_ATOP), icone.getColorFilter());
    }

    @Test
    public void listaDoUsuarioPeloMenuPaginaDe100EmDiante() throws Exception {
        // Sensors with alarms of Laticínios Serra Azul in dados.json: 1, 2 (Compressor 01), 5, 9.
        List<JSONObject> esperadas = ocorrenciasDosSensores(1, 2, 5, 9);
        // Between 100 and 200 occurrences means exactly two pages: 100 rows, and then the rest
        // after one scroll. With 200 or more, a single rolarAteOFim would not reach the total.
        assertTrue(esperadas.size() > 100 && esperadas.size() < 200);
        abrirPeloMenu();

        rolarAteOFim();
        esperarLinhas(esperadas.size());
        // Holds the index of the first row from sensor 1. The ternary only takes i while descarga
        // is still negative, and it stays -1 if no row matches.
        int descarga = -1;
        for (int i = 0; i < esperadas.size(); i++) {
            assertEquals(esperadas.get(i).getString("id"), alarme(i).getId());
            descarga = descarga < 0 && esperadas.get(i).getInt("id_sensor") == 1 ? i : descarga;
        }

        JSONObject o = esperadas.get(descarga);
        View linha = lista.getAdapter().getView(descarga, null, lista);
        // data_hora is in seconds, so it is multiplied by 1000 for Date and formatted in UTC. For
        // example, data_hora 0 gives 01/01/1970 00:00:00.
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("Descarga alta", texto(linha, R.id.txtTitle));
        // numberToString writes a whole double such as 90.0 as "90", matching how the row shows
        // the reading.
        assertEquals("Referência: 86°C | Leitura: " + JSONObject.numberToString((Number) o.get("valor_lido")) + "°C", texto(linha, R.id.porta));
        assertEquals(f.format(new Date(o.getLong("data_hora") * 1000)) + " (Reg: " + o.getInt("id") + ")", texto(linha, R.id.data_hora));
        assertEquals("Refrigeração - Sala de Máquinas - Compressor 01", texto(linha, R.id.localidade));

        // Refresh brings the list back to one page of 100, with the newest occurrence first.
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperarLinhas(100);
        assertEquals(esperadas.get(0).getString("id"), alarme(0).getId());
        // The refresh starts the paging over: the next page is again the one from 100.
        rolarAteOFim();
        esperarLinhas(esperadas.size());
        assertEquals(esperadas.get(100).getString("id"), alarme(100).getId());

        // a refresh, then the next page, both asked while the AsyncTask queue is busy: each gets its own page
        CountDownLatch fila = ocuparFilaDeTarefas();
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        rolarAteOFim();
        fila.countDown();
        esperarTarefas();
        assertEquals(esperadas.size(), lista.getAdapter().getCount());
        assertEquals(esperadas.get(100).getString("id"), alarme(100).getId());
    }

    @Test
    public void listasPorEquipamentoEPorUnidadeComIconesEListaVazia() throws Exception {
        tela = abrirTelaMain("ana@serraazul.example", "ana123");

        abrirPor("id_equipamento", "1");
        // Equipment 1 lists the occurrences of sensors 1 and 2.
        assertEquals(ocorrenciasDosSensores(1, 2).size(), lista.getAdapter().getCount());
        assertEquals("Refrigeração - Sala de Máquinas - Compressor 01", alarme(0).getLocalidade_alarme());

        // Casa de Caldeiras: the boiler pressure sensor is on the unit itself, with no equipment.
        abrirPor("id_unidade", "3");
        List<JSONObject> esperadas = ocorrenciasDosSensores(9);
        assertEquals(esperadas.size(), lista.getAdapter().getCount());
        assertEquals("Utilidades - Casa de Caldeiras", alarme(0).getLocalidade_alarme());
        int vermelho = tela.getResources().getColor(R.color.red), verde = tela.getResources().getColor(R.color.green);
        boolean[] vistos = new boolean[3];
        for (int i = 0; i < esperadas.size(); i++) {
            JSONObject o = esperadas.get(i);
            // Kinds: a release event is 0, a green check. Otherwise visualizado "1" is 1, an
            // orange triangle of rgb(255,127,0), and anything else is 2, a red triangle. For
            // example, a found event with visualizado "0" gives 2, which is red.
            int tipo = o.getString("evento").equals("release") ? 0 : o.getString("visualizado").equals("1") ? 1 : 2;
            vistos[tipo] = true;
            assertIcone(i, tipo == 0 ? R.drawable.check_square : R.drawable.exclamation_triangle,
                    tipo == 0 ? verde : tipo == 1 ? Color.rgb(255, 127, 0) : vermelho);
        }
        // The unit's data must hold all three kinds, or some branch of the icon check would go
        // untested.
        assertTrue(vistos[0] && vistos[1] && vistos[2]);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.legenda_alarme).getVisibility());

        // Condensador Evaporativo: its only sensor has no alarm.
        abrirPor("id_equipamento", "2");
        assertEquals(0, lista.getAdapter().getCount());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.empty_list_item).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.legenda_alarme).getVisibility());
    }

    @Test
    public void buscaFiltraPorNomeOuLocalEmMaiusculas() throws Exception {
        abrirPeloMenu();
        final EditText busca = (EditText) tela.findViewById(R.id.search_alarmes);
        shadowOf(tela).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, busca.getVisibility());

        // The expected count is taken over the 100 loaded rows only, because the search filters
        // the rows already on the list.
        int caldeira = 0;
        for (int i = 0; i < 100; i++) {
            caldeira += alarme(i).getLocalidade_alarme().contains("Caldeiras") ? 1 : 0;
        }
        busca.setText("caldeiras");
        assertEquals("CALDEIRAS", busca.getText().toString());
        esperarLinhas(caldeira);
        for (int i = 0; i < caldeira; i++) {
            assertEquals("Utilidades - Casa de Caldeiras", alarme(i).getLocalidade_alarme());
        }

        // Each search runs over the whole list, not over the last result.
        busca.setText("sucção");
        // The count alone cannot tell the new result from the previous one, so the wait also
        // checks the first row's name.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter().getCount() > 0 && alarme(0).getNome_alarme().equals("Sucção baixa");
            }
        });
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            assertEquals("Sucção baixa", alarme(i).getNome_alarme());
        }

        // Closing the search hides the field and restores the full first page of 100.
        shadowOf(tela).clickMenuItem(R.id.action_search);
        assertEquals(View.GONE, busca.getVisibility());
        esperarLinhas(100);

        // after a search, the next page still reaches the rows
        rolarAteOFim();
        esperarLinhas(ocorrenciasDosSensores(1, 2, 5, 9).size());
    }

    @Test
    public void semConexaoOuSemRespostaDoServidorAvisa() {
        tela = abrirTelaMain("ana@serraazul.example", "ana123");
        ConnectivityManager cm = (ConnectivityManager) tela.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = cm.getActiveNetworkInfo();
        // A null active network stands for no connection. The original NetworkInfo is kept in rede
        // so it can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.menu_alarmes));
        telaAtual(tela);
        assertEquals("Nenhuma conexão foi detectada", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(rede);
        // With the server stopped, the request gets no reply. The toast is shown and the list
        // stays empty.
        servidor.parar();
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.menu_alarmes));
        telaAtual(tela);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Sem resposta do servidor...".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, ((ListView) tela.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void paginaQueFalhaEPedidaDeNovoNaRolagemSeguinte() throws Exception {
        List<JSONObject> esperadas = ocorrenciasDosSensores(1, 2, 5, 9);
        abrirPeloMenu();
        ConnectivityManager cm = (ConnectivityManager) tela.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network the scroll loads nothing. Because the last assertion finds row 100 as
        // the second page's first row, none of the failed attempts moved the paging forward.
        rolarAteOFim();
        assertEquals("Nenhuma conexão foi detectada", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(rede);

        // no reply (the server answers 404), then a reply that is not JSON (the support chat page)
        String host = Dominio.getHOST();
        // Dominio's host is shared state read by each request, so every change here is undone
        // before the final scroll.
        Dominio.setHOST(host + "/fora");
        rolarAteOFim();
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Sem resposta do servidor...".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // This reply is not JSON. No toast text is checked for it; the wait only needs the latest
        // dialog to close.
        Dominio.setHOST(host + "/chat.php?pagina=");
        rolarAteOFim();
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });

        Dominio.setHOST(host);
        rolarAteOFim();
        esperarLinhas(esperadas.size());
        assertEquals(esperadas.get(100).getString("id"), alarme(100).getId());
    }

    @Test
    public void sairAntesDaRespostaNaoQuebra() {
        tela = abrirTelaMain("ana@serraazul.example", "ana123");
        // Condensador Evaporativo: its only sensor has no alarm.
        Bundle b = new Bundle();
        b.putString("id_equipamento", "2");
        b.putString("usuario_logado_json", tela.getIntent().getStringExtra("usuario_logado_json"));
        new Equipamentos_library(tela).tela_alarmes_equipamento(b);
        telaAtual(tela);
        // on to another screen before the reply; back on the list, the reply has been shown
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.menu_inicio));
        telaAtual(tela);
        // The reply arrives while another screen is in front.
        esperarTarefas();
        tela.onBackPressed();
        assertTrue(telaAtual(tela) instanceof TelaListagemAlarmes);
        // The legend is GONE, so the empty reply was applied to the list, which was off screen
        // when it came.
        assertEquals(View.GONE, tela.findViewById(R.id.legenda_alarme).getVisibility());

        new Equipamentos_library(tela).tela_alarmes_equipamento(b);
        // The first list is still on the back stack, so leaving the second one, still loading,
        // lands on a TelaListagemAlarmes again.
        voltarAntesDaResposta(tela);
        assertTrue(telaAtual(tela) instanceof TelaListagemAlarmes);
    }
}
