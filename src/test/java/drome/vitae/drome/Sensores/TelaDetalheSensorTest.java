/*
 * Opens a sensor's detail screen in TelaMain, either by tapping a sensor in an equipment's list or
 * by calling Sensores_library directly. The screen is compared with the test server's answer,
 * fetched again through Conexao.postDados with an equivalent body. The static helpers argumentos,
 * abrirSensor, esperarSensor, pontos and confereHoras are also used by the chart screen test. The
 * tests cover header fields, the links to unit, equipment and calibration certificate, choosing a
 * period, an inverted period and a period with no readings.
 */
package drome.vitae.drome.Sensores;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.DataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import drome.vitae.drome.Conexao;
import drome.vitae.drome.Equipamentos.Equipamentos_library;
import drome.vitae.drome.Equipamentos.TelaDetalheEquipamento;
import drome.vitae.drome.R;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;
import drome.vitae.drome.Unidade.TelaDetalheUnidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class TelaDetalheSensorTest extends TesteComServidor {

    /**
     * Builds the arguments a detail screen gets: the logged-in user JSON copied from TelaMain's
     * launch intent plus one id under the given key.
     */
    static Bundle argumentos(TelaMain tela, String chave, String id) {
        Bundle b = new Bundle();
        b.putString("usuario_logado_json", tela.getIntent().getStringExtra("usuario_logado_json"));
        b.putString(chave, id);
        return b;
    }

    /**
     * Opens the screen through the library call instead of a tap, then waits for its content.
     */
    static TelaDetalheSensor abrirSensor(TelaMain tela, String id) {
        new Sensores_library(tela).tela_detalhes_sensor(argumentos(tela, "id_sensor", id));
        return esperarSensor(tela);
    }

    /**
     * Done only when the current fragment is the sensor screen and its content view is visible,
     * which the tests take as the data having loaded.
     */
    static TelaDetalheSensor esperarSensor(final TelaMain tela) {
        esperar(() -> telaAtual(tela) instanceof TelaDetalheSensor
                && telaAtual(tela).getView().findViewById(R.id.tela_detalhe_sensor).getVisibility() == View.VISIBLE);
        return (TelaDetalheSensor) telaAtual(tela);
    }

    static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Entry count of each chart data set, in order: the readings line first, then any event sets,
     * matching the list confereRegistros builds.
     */
    static List<Integer> pontos(CombinedChart grafico) {
        List<Integer> l = new ArrayList<>();
        for (DataSet<?> s : grafico.getData().getDataSets()) {
            l.add(s.getEntryCount());
        }
        return l;
    }

    /** Each reading of the chart's line is labelled on the x axis with its own time, as the list shows it. */
    static void confereHoras(CombinedChart grafico, ListView lista) {
        DataSet<?> linha = grafico.getData().getDataSets().get(0);
        int n = linha.getEntryCount();
        for (int i = 0; i < n; i++) {
            // The list runs newest first and the line oldest first, so entry i pairs with list row
            // n-1-i.
            String hora = ((DadosSensor) lista.getAdapter().getItem(n - 1 - i)).data_hora;
            // The expected label is the first five characters (day/month) plus characters 10..15
            // (a space and HH:mm); 14/11/2023 19:13:20 gives 14/11 19:13.
            assertEquals(hora.substring(0, 5) + hora.substring(10, 16), grafico.getXAxis().getValueFormatter().getFormattedValue(linha.getEntryForIndex(i).getX(), null));
        }
    }

    /** What the server answers the app's request, read directly. */
    private JSONObject resposta(String corpo) throws Exception {
        return new JSONObject(Conexao.postDados(servidor.url() + "/sensores/getById", corpo));
    }

    /** Checks the count, minimum, maximum, list and chart against the server's answer. */
    private void confereRegistros(View v, JSONObject r) throws Exception {
        JSONArray registros = r.getJSONArray("registros_sensor");
        int n = registros.length();
        // These starting values let the first reading set both bounds.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, registros.getJSONObject(i).getDouble("valor"));
            max = Math.max(max, registros.getJSONObject(i).getDouble("valor"));
        }
        assertEquals(n + " Registros", texto(v, R.id.quantidade_registros));
        assertEquals(String.format("%.2f", min), texto(v, R.id.valor_min_sensor));
        assertEquals(String.format("%.2f", max), texto(v, R.id.valor_max_sensor));
        ListView lista = (ListView) v.findViewById(R.id.listview_dados_sensor);
        assertEquals(n, lista.getAdapter().getCount());
        // Row 0 must be the server's last record, so the list reverses the server's order.
        DadosSensor recente = (DadosSensor) lista.getAdapter().getItem(0);
        assertEquals(registros.getJSONObject(n - 1).getString("data_hora_formatado"), recente.data_hora);
        assertEquals(String.format("%.2f", registros.getJSONObject(n - 1).getDouble("valor")), recente.valor);

        // Expected data sets: the readings line with n entries, then one set for "found" events
        // and one for all other events, each added only when it has at least one event.
        List<Integer> esperado = new ArrayList<>();
        esperado.add(n);
        int[] eventos = new int[2]; // found, then the others
        JSONArray alarmes = r.getJSONArray("dados_alarme");
        for (int i = 0; i < alarmes.length(); i++) {
            eventos[alarmes.getJSONObject(i).getString("evento").equals("found") ? 0 : 1]++;
        }
        for (int k : eventos) if (k > 0) esperado.add(k);
        CombinedChart grafico = (CombinedChart) v.findViewById(R.id.chart_dados_sensor);
        assertEquals(esperado, pontos(grafico));
        // One limit line per alarm in the answer.
        assertEquals(r.getJSONArray("alarmes_sensor").length(), grafico.getAxisLeft().getLimitLines().size());
        confereHoras(grafico, lista);
    }

    @Test
    public void sensorAbertoNaListaDoEquipamentoMostraDadosRegistrosEGrafico() throws Exception {
        fusoDeBrasilia();
        final TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        // Opens equipment 1 and waits until its sensor list has rows, then taps row 0 with no
        // view.
        new Equipamentos_library(tela).tela_detalhes_equipamento(argumentos(tela, "id_equipamento", "1"));
        esperar(() -> telaAtual(tela) instanceof TelaDetalheEquipamento
                && ((ListView) telaAtual(tela).getView().findViewById(R.id.listview_sensores_equipamento)).getCount() > 0);
        ((ListView) telaAtual(tela).getView().findViewById(R.id.listview_sensores_equipamento)).performItemClick(null, 0, 0);
        View v = esperarSensor(tela).getView();
        // The server's answer for user 1 and sensor 1, used as the reference for every check
        // below.
        JSONObject r = resposta("id_usuario=1&id_sensor=1");

        assertEquals("(#1) Temperatura de descarga", texto(v, R.id.nome_sensor));
        assertEquals("Refrigeração", texto(v, R.id.sistema_sensor));
        assertEquals("Sala de Máquinas", texto(v, R.id.unidade_sensor));
        assertEquals("Compressor 01 (CP-01)", texto(v, R.id.equipamento_sensor));
        assertEquals("Temperatura (°C)", texto(v, R.id.data_hora));
        String atual = String.format("%.2f", r.getDouble("ultimo_dado"));
        assertEquals(atual + " °C - " + r.getString("ultimo_registro_medicao"), texto(v, R.id.ultimo_registro_sensor));
        assertEquals(atual, texto(v, R.id.valor_atual_sensor));
        // The calibration date is in Unix seconds, so it is multiplied by 1000 and formatted in
        // UTC, whatever the default zone is.
        SimpleDateFormat utc = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(r.getLong("data_calibracao") * 1000) + " - Certificado", texto(v, R.id.ultima_calibracao_sensor));
        confereRegistros(v, r);
    }

    @Test
    public void ligacoesParaUnidadeEquipamentoECertificado() throws Exception {
        final TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        View v = abrirSensor(tela, "1").getView();

        // The unit link opens unit 1; the test waits for the unit's name before going back.
        v.findViewById(R.id.unidade_sensor).performClick();
        assertEquals("1", ((TelaDetalheUnidade) telaAtual(tela)).getArguments().getString("id_unidade"));
        esperar(() -> texto(telaAtual(tela).getView(), R.id.nome_unidade).length() > 0);
        tela.onBackPressed();
        v.findViewById(R.id.equipamento_sensor).performClick();
        assertEquals("1", ((TelaDetalheEquipamento) telaAtual(tela)).getArguments().getString("id_equipamento"));
        esperar(() -> telaAtual(tela).getView().findViewById(R.id.tela_detalhe_equipamento).getVisibility() == View.VISIBLE);
        tela.onBackPressed();

        v.findViewById(R.id.ultima_calibracao_sensor).performClick();
        // getNextStartedActivity removes the recorded intent, so the null check at the end only
        // sees intents started after this one.
        Intent certificado = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, certificado.getAction());
        assertEquals(servidor.url() + "/assets/certificados_calibracoes/CAL-0001.pdf", certificado.getDataString());
        // Opens a real connection to the test server to confirm the certificate URL serves a PDF.
        assertEquals("application/pdf", new URL(certificado.getDataString()).openConnection().getContentType());

        // Sensor 8 sits on the unit itself and has no calibration: nothing opens.
        TelaDetalheSensor semEquipamento = abrirSensor(tela, "8");
        v = semEquipamento.getView();
        assertEquals("Sem equipamento associado", texto(v, R.id.equipamento_sensor));
        assertEquals("Nenhuma calibração", texto(v, R.id.ultima_calibracao_sensor));
        v.findViewById(R.id.equipamento_sensor).performClick();
        v.findViewById(R.id.ultima_calibracao_sensor).performClick();
        // The same screen is still current and no activity was started, so neither tap did
        // anything.
        assertSame(semEquipamento, telaAtual(tela));
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void periodoEscolhidoMostraSoOsRegistrosDoPeriodo() throws Exception {
        fusoDeBrasilia();
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        final View v = abrirSensor(tela, "1").getView();
        // Two days ago: a full day, expected to hold readings from 00:00:00 to 23:45:00.
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DAY_OF_MONTH, -2);
        final String data = new SimpleDateFormat("dd/MM/yyyy").format(dia.getTime());

        v.findViewById(R.id.date_range_sensor).performClick();
        // The same start and end date picks a single day; the wait ends once the newest row is
        // from that day.
        escolherPeriodo(tela, dia, dia);
        esperar(() -> ((DadosSensor) ((ListView) v.findViewById(R.id.listview_dados_sensor)).getAdapter().getItem(0)).data_hora.startsWith(data));

        assertEquals(data + " à " + data, texto(v, R.id.date_range_sensor));
        ListView lista = (ListView) v.findViewById(R.id.listview_dados_sensor);
        assertEquals(data + " 23:45:00", ((DadosSensor) lista.getAdapter().getItem(0)).data_hora);
        assertEquals(data + " 00:00:00", ((DadosSensor) lista.getAdapter().getItem(lista.getCount() - 1)).data_hora);
        // Asks the server directly with the same timestamp as start and end (the day's midnight in
        // seconds, minus 10800) and checks the screen against that answer.
        long ts = new SimpleDateFormat("dd/MM/yyyy").parse(data).getTime() / 1000 - 10800;
        confereRegistros(v, resposta("id_usuario=1&id_sensor=1&timestamp_inicial=" + ts + "&timestamp_final=" + ts));

        // "Atualizar" reloads the chosen period
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        // After the refresh, row 0 is still from the chosen day, so the refresh keeps the period.
        esperarTarefas();
        assertEquals(data + " 23:45:00", ((DadosSensor) lista.getAdapter().getItem(0)).data_hora);
    }

    @Test
    public void periodoInvertidoERecusadoEPeriodoSemRegistrosMostraListaVazia() {
        final TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        final View v = abrirSensor(tela, "1").getView();
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        Calendar anteontem = Calendar.getInstance();
        anteontem.add(Calendar.DAY_OF_MONTH, -2);

        v.findViewById(R.id.date_range_sensor).performClick();
        // Start after end gives the error toast. The label still shows the pair as chosen, and the
        // latest dialog is not a progress dialog.
        escolherPeriodo(tela, ontem, anteontem);
        assertEquals("A data inicial deve ser menor que a data final", ShadowToast.getTextOfLatestToast());
        assertEquals(f.format(ontem.getTime()) + " à " + f.format(anteontem.getTime()), texto(v, R.id.date_range_sensor));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Calendar semLeituras = Calendar.getInstance();
        // A day twenty days back, which this test expects to have no readings.
        semLeituras.add(Calendar.DAY_OF_MONTH, -20);
        v.findViewById(R.id.date_range_sensor).performClick();
        escolherPeriodo(tela, semLeituras, semLeituras);
        esperar(() -> tela.findViewById(R.id.empty_list_item).getVisibility() == View.VISIBLE);
        // With no readings, min and max show dashes, the list is empty and the chart has no data.
        assertEquals("-", texto(v, R.id.valor_min_sensor));
        assertEquals("-", texto(v, R.id.valor_max_sensor));
        assertEquals(0, ((ListView) v.findViewById(R.id.listview_dados_sensor)).getAdapter().getCount());
        assertNull(((CombinedChart) v.findViewById(R.id.chart_dados_sensor)).getData());

        // the period asked again, then Back before the reply
        v.findViewById(R.id.date_range_sensor).performClick();
        escolherPeriodo(tela, semLeituras, semLeituras);
        voltarAntesDaResposta(tela);
    }
}
