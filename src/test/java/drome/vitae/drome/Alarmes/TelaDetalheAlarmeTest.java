/*
 * Robolectric tests of the alarm detail screen against the test server from TesteComServidor. The
 * helpers open an alarm list, either from TelaMain's menu or as an equipment or unit screen opens
 * it, tap the first row matching a name, event and state, and wait for the chart to load. Each
 * test then checks the fields, chart data sets, navigation or the verification flow. The record
 * returned by abrirLinha comes from servidor.ocorrencias(), and assertions on it after a
 * verification see the values the server changed.
 */
package drome.vitae.drome.Alarmes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebanx.swipebtn.SwipeButton;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.DataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import drome.vitae.drome.Equipamentos.Equipamentos_library;
import drome.vitae.drome.Equipamentos.TelaDetalheEquipamento;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.TelaGrafico;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;
import drome.vitae.drome.Unidade.TelaDetalheUnidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaDetalheAlarmeTest extends TesteComServidor {

    /**
     * Created on the first abrirLista call and reused by every later call in the same test.
     */
    private TelaMain tela;

    /** The user's alarms from TelaMain's menu, or an equipment's or unit's as their screens open them. */
    private void abrirLista(String chave, String id) {
        if (tela == null) {
            tela = abrirTelaMain("ana@serraazul.example", "ana123");
        }
        // A null key takes the menu path; otherwise the bundle carries id_equipamento or
        // id_unidade plus the user JSON, as the caller screens build it.
        if (chave == null) {
            tela.onOptionsItemSelected(new RoboMenuItem(R.id.menu_alarmes));
        } else {
            Bundle b = new Bundle();
            b.putString(chave, id);
            b.putString("usuario_logado_json", tela.getIntent().getStringExtra("usuario_logado_json"));
            new Equipamentos_library(tela).tela_alarmes_equipamento(b);
        }
        telaAtual(tela);
        // The list counts as loaded once its adapter has at least one row.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista().getAdapter().getCount() > 0;
            }
        });
    }

    private ListView lista() {
        return (ListView) tela.findViewById(R.id.listView);
    }

    /** Taps the first row of that alarm, event and state and waits for the details and the chart. */
    private JSONObject abrirLinha(String nome, String evento, String visualizado) throws Exception {
        ListView lista = lista();
        // Linear scan; the first row whose three values all match is the one tapped.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Alarme a = (Alarme) lista.getAdapter().getItem(i);
            if (a.getNome_alarme().equals(nome) && a.getEventos_alarme().equals(evento) && a.getVisualizado_alarmes().equals(visualizado)) {
                lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
                assertTrue(telaAtual(tela) instanceof TelaDetalheAlarme);
                esperar(new Callable<Boolean>() {
                    public Boolean call() {
                        return grafico().getData() != null;
                    }
                });
                // Occurrence ids start at 1 and follow the order of ocorrencias(), so id 5 is
                // index 4.
                return servidor.ocorrencias().get(Integer.parseInt(a.getId()) - 1);
            }
        }
        // Reached when no row matched; the message names the three values looked for.
        throw new AssertionError("Nenhuma linha " + nome + " " + evento + " " + visualizado);
    }

    private CombinedChart grafico() {
        return (CombinedChart) tela.findViewById(R.id.chart_dados_alarmes);
    }

    private TextView campo(int id) {
        return (TextView) tela.findViewById(id);
    }

    private String texto(int id) {
        return campo(id).getText().toString();
    }

    private SwipeButton botao() {
        return (SwipeButton) tela.findViewById(R.id.swipe_verificar_alarme);
    }

    private void assertIcone(int desenho, int cor) {
        ImageView icone = (ImageView) tela.findViewById(R.id.svg);
        assertEquals(desenho, shadowOf(icone.getDrawable()).getCreatedFromResId());
        // The icon is expected to carry a filter of exactly this color in SRC_ATOP mode.
        assertEquals(new PorterDuffColorFilter(cor, PorterDuff.Mode.SRC_ATOP), icone.getColorFilter());
    }

    /** A drag from the left edge to the right edge of the button. */
    private void deslizar() {
        SwipeButton b = botao();
        long t = SystemClock.uptimeMillis();
        // Down at x 1, move to the middle, up at width minus 1, all at y 10 and 50 ms apart;
        // idling the main looper afterwards lets the button's callbacks, such as opening the
        // dialog, run.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 10, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, b.getWidth() / 2f, 10, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, b.getWidth() - 1, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detalheAbertoPelaLinhaComGraficoDas24hEmVoltaDoAlarme() throws Exception {
        abrirLista(null, null);
        JSONObject o = abrirLinha("Descarga alta", "found", "0");
        // Seconds since the epoch, hence the times 1000 below.
        long t = o.getLong("data_hora");
        // Fields are not zero-padded, so 9:05:03 prints as 9:5:3; UTC keeps the expected text
        // independent of the host's time zone.
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy H:m:s");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));

        assertEquals("(#" + o.getInt("id") + ") Descarga alta", texto(R.id.nome_alarme));
        assertEquals("Compressor 01", texto(R.id.equipamento_alarme));
        assertEquals("Sala de Máquinas - Refrigeração", texto(R.id.local_alarme));
        assertEquals("Temperatura de descarga for maior que 86°C", texto(R.id.condicao_alarme));
        assertEquals(f.format(new Date(t * 1000)), texto(R.id.data_alarme));
        // numberToString drops trailing zeros, so a reading of 87.0 is expected as "87".
        assertEquals("Alarmou com o valor " + JSONObject.numberToString((Number) o.get("valor_lido")) + "°C", texto(R.id.evento_alarme));
        assertIcone(R.drawable.exclamation_triangle, tela.getResources().getColor(R.color.red));
        assertEquals(View.GONE, campo(R.id.acao_alarme).getVisibility());
        assertFalse(botao().isActive());

        // Events of the sensor in the window: "found" as one set of dots, the others as another.
        int achados = 0, normais = 0;
        for (JSONObject e : servidor.ocorrencias()) {
            // 43200 s is 12 hours on each side of the alarm, a 24-hour window, for sensor 1 only.
            if (e.getInt("id_sensor") == 1 && Math.abs(e.getLong("data_hora") - t) <= 43200) {
                achados += e.getString("evento").equals("found") ? 1 : 0;
                normais += e.getString("evento").equals("found") ? 0 : 1;
            }
        }
        List<DataSet<?>> conjuntos = (List) grafico().getData().getDataSets();
        // Set 0 holds the readings, set 1 the "found" dots, set 2 the other events; set 2 exists
        // only when there is at least one such event.
        assertEquals(normais > 0 ? 3 : 2, conjuntos.size());
        assertEquals(achados, conjuntos.get(1).getEntryCount());
        // With no other events this compares 0 with 0.
        assertEquals(normais, normais > 0 ? conjuntos.get(2).getEntryCount() : 0);
        assertEquals(1, grafico().getAxisLeft().getLimitLines().size());

        grafico().performClick();
        Fragment telaGrafico = telaAtual(tela);
        assertTrue(telaGrafico instanceof TelaGrafico);
        Bundle args = telaGrafico.getArguments();
        JSONArray registros = new JSONArray(args.getString("registros_sensor"));
        assertEquals(conjuntos.get(0).getEntryCount(), registros.length());
        long primeiro = registros.getJSONObject(0).getLong("data_hora");
        // The first reading must fall within the first 900 s (15 minutes) of the window.
        assertTrue(primeiro >= t - 43200 && primeiro < t - 43200 + 900);
        assertTrue(registros.getJSONObject(registros.length() - 1).getLong("data_hora") <= t + 43200);
        // dados_alarmes carries every event of the window, found or not.
        assertEquals(achados + normais, new JSONArray(args.getString("dados_alarmes")).length());
        assertEquals(1, new JSONArray(args.getString("alarmes_sensor")).length());
        assertEquals("°C", args.getString("unidade_sensor"));
    }

    @Test
    public void normalizadoSemEquipamentoNaoAbreNadaEEquipamentoELocalAbremSuasTelas() throws Exception {
        // Casa de Caldeiras: the boiler pressure sensor has no equipment.
        abrirLista(null, null);
        // The menu list is opened first only so that tela exists; the unit's list then replaces
        // it.
        abrirLista("id_unidade", "3");
        abrirLinha("Pressão alta", "release", "0");
        Fragment detalhe = telaAtual(tela);
        assertEquals("Alarme normalizado", texto(R.id.evento_alarme));
        assertIcone(R.drawable.check_square, tela.getResources().getColor(R.color.green));
        assertEquals("Sem equipamento associado", texto(R.id.equipamento_alarme));
        campo(R.id.equipamento_alarme).performClick();
        // A tap on the equipment field of an alarm without equipment pushes no screen.
        assertSame(detalhe, telaAtual(tela));

        // The looper is not run again below: the screens opened start loads of their own.
        abrirLista(null, null);
        abrirLinha("Descarga alta", "found", "0");
        detalhe = telaAtual(tela);
        campo(R.id.equipamento_alarme).performClick();
        Fragment equipamento = telaAtual(tela);
        assertTrue(equipamento instanceof TelaDetalheEquipamento);
        assertEquals("1", equipamento.getArguments().getString("id_equipamento"));
        // Popping returns to the same detail fragment instance, not a new one.
        tela.getSupportFragmentManager().popBackStackImmediate();
        assertSame(detalhe, telaAtual(tela));

        campo(R.id.local_alarme).performClick();
        Fragment unidade = telaAtual(tela);
        assertTrue(unidade instanceof TelaDetalheUnidade);
        // "1" is the unit of the "Descarga alta" alarm opened above.
        assertEquals("1", unidade.getArguments().getString("id_unidade"));
    }

    @Test
    public void verificacaoPeloBotaoEDialogo() throws Exception {
        abrirLista(null, null);
        JSONObject o = abrirLinha("Descarga alta", "found", "0");

        deslizar();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        Button ok = dialogo.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText acao = (EditText) dialogo.findViewById(R.id.acao_alarme_informada);
        // OK stays disabled while the action is empty; the cases below test the bounds: 9
        // characters rejected, 200 accepted, 201 rejected.
        assertFalse(ok.isEnabled());
        acao.setText("123456789");
        assertFalse(ok.isEnabled());
        // 201 NUL characters turned into 'a', one over the 200 accepted next.
        acao.setText(new String(new char[201]).replace('\0', 'a'));
        assertFalse(ok.isEnabled());
        acao.setText(new String(new char[200]).replace('\0', 'a'));
        assertTrue(ok.isEnabled());
        acao.setText("Compressor parado & 10% + temperatura = ok");
        assertTrue(ok.isEnabled());

        ok.performClick();
        // The verifier's name appears only after the server has answered.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return texto(R.id.nome_usuario_verificou_alarme).equals("Ana Souza");
            }
        });
        assertFalse(dialogo.isShowing());
        assertEquals("1", o.getString("visualizado"));
        assertEquals("Compressor parado & 10% + temperatura = ok", o.getString("acao_informada"));
        assertEquals(1, o.getInt("id_usuario_visualizou"));
        assertEquals("Compressor parado & 10% + temperatura = ok", texto(R.id.acao_alarme));
        assertEquals(View.VISIBLE, campo(R.id.acao_alarme).getVisibility());
        assertEquals(View.VISIBLE, campo(R.id.usuario_verificou_text_view).getVisibility());
        // After verification the button stays in its active state but can no longer be swiped.
        assertTrue(botao().isActive());
        assertFalse(botao().isEnabled());

        // a reload of the verified occurrence keeps it shown as verified
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperarTarefas();
        assertTrue(botao().isActive());
    }

    @Test
    public void cancelarVoltaOBotaoEJaVerificadaNaoAbreDialogo() throws Exception {
        abrirLista(null, null);
        JSONObject o = abrirLinha("Descarga alta", "found", "0");
        deslizar();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel restores the button and leaves the occurrence unverified, so a second swipe opens
        // a new dialog.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogo.isShowing());
        assertFalse(botao().isActive());
        assertTrue(botao().isEnabled());
        assertEquals("0", o.getString("visualizado"));
        deslizar();
        assertNotSame(dialogo, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        abrirLista("id_unidade", "3");
        // An occurrence already verified in the fixture data opens with the button active and
        // disabled.
        abrirLinha("Pressão alta", "found", "1");
        assertTrue(botao().isActive());
        assertFalse(botao().isEnabled());
        assertEquals("Verificado na ronda diária.", texto(R.id.acao_alarme));
        assertEquals("Ana Souza", texto(R.id.nome_usuario_verificou_alarme));
        assertIcone(R.drawable.exclamation_triangle, android.graphics.Color.rgb(255, 127, 0));
        Dialog antes = ShadowDialog.getLatestDialog();
        deslizar();
        // Swiping a disabled button opens no dialog.
        assertSame(antes, ShadowDialog.getLatestDialog());

        // With the server stopped, the reload gets no reply and the screen's no-reply toast is
        // awaited.
        servidor.parar();
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Sem resposta do servidor...".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
