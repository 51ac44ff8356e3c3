/*
 * Opens remotes from TelaMain's list and checks TelaDetalheRemota's fields, address links,
 * switches and force-send button against TesteComServidor's data. abrirRemota goes through the
 * menu and a row tap. Other helpers read text, wait for toasts, and poll the server's remote
 * records for the flags the switches send. The tests cover an online remote, an offline remote
 * with port 0, pending programming cleared by a send, a remote with no IP, and error replies seen
 * by a second user.
 */
package drome.vitae.drome.Remotas;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import drome.vitae.drome.R;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaDetalheRemotaTest extends TesteComServidor {

    // Rows of the remotes list (shown reversed): Ana sees 4, 3, 2, 1; Carla sees 6, 5
    private static final int RESERVA = 0, CALDEIRAS = 1, ESTOCAGEM = 2, SALA_MAQUINAS = 3;

    /** TelaMain's "Remotas" menu, then a tap on the row; returns the details view once loaded. */
    private View abrirRemota(TelaMain tela, final int linhas, int posicao) {
        shadowOf(tela).clickMenuItem(R.id.menu_remotas);
        final StickyListHeadersListView lista = telaAtual(tela).getView().findViewById(R.id.listViewRemotas);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                // The tap must not hit an empty or partly filled list, so it waits until the
                // adapter holds the expected number of rows.
                return lista.getAdapter().getCount() == linhas;
            }
        });
        // The row view is built from the adapter and clicked on the wrapped ListView inside
        // StickyListHeadersListView.
        View linha = ((ListAdapter) lista.getAdapter()).getView(posicao, null, lista.getWrappedList());
        lista.getWrappedList().performItemClick(linha, posicao, posicao);
        final View detalhe = telaAtual(tela).getView();
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                // The details container becomes visible only once the remote is loaded, so the
                // returned view is ready to read.
                return detalhe.findViewById(R.id.tela_detalhe_remota).getVisibility() == View.VISIBLE;
            }
        });
        return detalhe;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void esperarToast(final String texto) {
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return texto.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private JSONObject remota(int id) throws Exception {
        // Ids start at 1 and the array at 0, so remota(2) reads index 1.
        return servidor.dados().getJSONArray("remotas").getJSONObject(id - 1);
    }

    private void esperarFlag(final int id, final String flag, final String valor) {
        esperar(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Flags are compared as strings, so the value must match the server's stored form
                // exactly, e.g. "1".
                return remota(id).getString(flag).equals(valor);
            }
        });
    }

    @Test
    public void detalheMostraARemotaAbreOsEnderecosEGuardaAsChaves() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        View v = abrirRemota(tela, 4, SALA_MAQUINAS);

        assertEquals("(#1) Remota Sala de Máquinas", texto(v, R.id.nome_remota));
        assertEquals("Laticínios Serra Azul", texto(v, R.id.cliente_remota));
        assertFalse(texto(v, R.id.sistema_remota).isEmpty());
        assertFalse(texto(v, R.id.unidade_remota).isEmpty());
        assertEquals("DRM-0001", texto(v, R.id.identificador_remota));
        assertEquals("DROME RTU-200", texto(v, R.id.modelo_remota));
        // Only the dd/MM/yyyy HH:mm:ss shape is checked, because the value depends on when the
        // data was created.
        assertTrue(texto(v, R.id.ultima_conexao_remota).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Online", texto(v, R.id.status_remota));
        assertEquals("4", texto(v, R.id.sensor_conf_app));
        assertEquals("2", texto(v, R.id.alarme_conf_app));
        assertEquals("1", texto(v, R.id.schedule_conf_app));
        assertEquals("2", texto(v, R.id.acoes_conf_app));
        assertEquals("1", texto(v, R.id.lcd_conf_app));
        // An empty pending count means nothing is waiting to be programmed, which matches the
        // hidden pending label.
        assertEquals("", texto(v, R.id.sensor_conf_pend));
        assertEquals(View.GONE, v.findViewById(R.id.programacao_pendente_text_view).getVisibility());

        assertEquals("192.168.0.50:8081", texto(v, R.id.ip_local_remota));
        v.findViewById(R.id.ip_local_remota).performClick();
        Intent navegador = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("http://192.168.0.50:8081/main", navegador.getDataString());
        assertEquals("203.0.113.10:8081", texto(v, R.id.ultimo_ip_remota));
        v.findViewById(R.id.ultimo_ip_remota).performClick();
        assertEquals("http://203.0.113.10:8081/main", shadowOf(tela).getNextStartedActivity().getDataString());

        Switch dados = v.findViewById(R.id.switch_dados);
        Switch log = v.findViewById(R.id.switch_log);
        Switch reprogramacao = v.findViewById(R.id.switch_reprogramacao);
        assertTrue(dados.isChecked());
        assertFalse(log.isChecked());
        assertFalse(reprogramacao.isChecked());
        // two switches in quick succession, while the AsyncTask queue is busy: each posts its own flag
        CountDownLatch fila = ocuparFilaDeTarefas();
        dados.performClick();
        log.performClick();
        // The queue is released only after both clicks, so both requests wait together and each
        // flag must still reach the server.
        fila.countDown();
        esperarFlag(1, "flag_envio_ativo", "0");
        esperarFlag(1, "flag_log_ativo", "1");
        reprogramacao.performClick();
        esperarFlag(1, "flag_reparametrizacao", "1");
        esperarToast("Alteração salva para Remota Sala de Máquinas.");

        // Reopening loads the remote again, so the switches must show the values saved on the
        // server.
        View outra = abrirRemota(tela, 4, SALA_MAQUINAS);
        assertFalse(((Switch) outra.findViewById(R.id.switch_dados)).isChecked());
        assertTrue(((Switch) outra.findViewById(R.id.switch_log)).isChecked());
        assertTrue(((Switch) outra.findViewById(R.id.switch_reprogramacao)).isChecked());
    }

    @Test
    public void forcarEnvioMostraAMensagemDaResposta() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        View v = abrirRemota(tela, 4, SALA_MAQUINAS);

        v.findViewById(R.id.botao_forca_envio).performClick();
        esperarToast("Comando Enviado com Sucesso!");

        // sent again, then Back before the reply
        v.findViewById(R.id.botao_forca_envio).performClick();
        voltarAntesDaResposta(tela);
        // The test expects the list to stay on screen after Back, even though the reply to the
        // second send arrives later.
        assertTrue(telaAtual(tela) instanceof TelaListagemRemotas);
    }

    @Test
    public void remotaOfflineSemPortaNaoAbreEnderecosENaoExecutaOComando() throws Exception {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        View v = abrirRemota(tela, 4, ESTOCAGEM);

        assertEquals("Offline", texto(v, R.id.status_remota));
        assertEquals("Sem IP cadastrado", texto(v, R.id.ip_local_remota));
        assertEquals("203.0.113.11:0", texto(v, R.id.ultimo_ip_remota));
        // A port of 0 leaves the address without link colour, and neither click starts an
        // activity.
        assertTrue(((TextView) v.findViewById(R.id.ultimo_ip_remota)).getCurrentTextColor() != Color.BLUE);
        v.findViewById(R.id.ip_local_remota).performClick();
        v.findViewById(R.id.ultimo_ip_remota).performClick();
        assertNull(shadowOf(tela).getNextStartedActivity());

        long ultimoStatus = remota(2).getLong("ultimo_status");
        v.findViewById(R.id.botao_forca_envio).performClick();
        esperarToast("O comando não foi executado, verifique sua conexão com a internet e a disponibilidade de sinal para o equipamento em campo.");
        // A failed command must leave ultimo_status unchanged on the server.
        assertEquals(ultimoStatus, remota(2).getLong("ultimo_status"));
    }

    @Test
    public void remotaComProgramacaoPendenteEProgramadaPeloEnvio() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        final View v = abrirRemota(tela, 4, CALDEIRAS);

        assertEquals(View.VISIBLE, v.findViewById(R.id.programacao_pendente_text_view).getVisibility());
        assertEquals("1", texto(v, R.id.sensor_conf_app));
        assertEquals("2", texto(v, R.id.sensor_conf_pend));
        assertEquals("1", texto(v, R.id.lcd_conf_pend));
        assertTrue(((Switch) v.findViewById(R.id.switch_reprogramacao)).isChecked());

        // After the send, a refresh must hide the pending label and move the pending counts into
        // the applied ones: sensors go from 1 to 2 and the LCD shows 1.
        v.findViewById(R.id.botao_forca_envio).performClick();
        esperarToast("Remota programada com Sucesso!");

        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return v.findViewById(R.id.programacao_pendente_text_view).getVisibility() == View.GONE;
            }
        });
        assertEquals("2", texto(v, R.id.sensor_conf_app));
        assertEquals("1", texto(v, R.id.lcd_conf_app));
        assertFalse(((Switch) v.findViewById(R.id.switch_reprogramacao)).isChecked());
    }

    @Test
    public void remotaSemIpRecusaOEnvio() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        View v = abrirRemota(tela, 4, RESERVA);

        v.findViewById(R.id.botao_forca_envio).performClick();
        // The refusal is checked right away, without esperar, so the toast must be shown before
        // any server request.
        assertEquals("Esta remota ainda não comunicou com o servidor. Aguarde a comunicação para que o servidor possua um IP válido para esta remota.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void envioDesativadoEArquivoCorrompidoTemSuasMensagens() {
        TelaMain tela = abrirTelaMain("carla@valeverde.example", "carla123");
        // The second user sees two rows: remote 6 at row 0 and remote 5 at row 1.
        View antecamara = abrirRemota(tela, 2, 0);
        antecamara.findViewById(R.id.botao_forca_envio).performClick();
        esperarToast("O comando não foi executado, verifique sua conexão com a internet e a disponibilidade de sinal para o equipamento em campo.");

        View camara = abrirRemota(tela, 2, 1);
        camara.findViewById(R.id.botao_forca_envio).performClick();
        esperarToast("O arquivo enviado foi corrompido. Por favor, tente novamente.");
    }
}
