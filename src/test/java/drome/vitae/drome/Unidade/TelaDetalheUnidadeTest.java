/*
 * Robolectric tests of the unit detail screen (TelaDetalheUnidade), run against the test server of
 * TesteComServidor with one logged-in user. Each test opens TelaMain and reaches a unit in one of
 * two ways: through the header of the equipment list, or through
 * Equipamentos_library.tela_detalhes_unidade with a Bundle holding the user's JSON and the unit
 * id. Before reading any view, the tests wait until the unit name is filled. They check the header
 * fields, the alarm count against the server's occurrences, the equipment list and the sensor
 * grid, and the taps that open the equipment, sensor and alarm screens. They also cover the
 * empty-list notices, leaving a unit before its reply arrives, and the report flow: the period
 * dialog, the storage permission, and the PDF that is written and opened.
 */
package drome.vitae.drome.Unidade;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import drome.vitae.drome.Alarmes.TelaListagemAlarmes;
import drome.vitae.drome.Equipamentos.Equipamentos_library;
import drome.vitae.drome.Equipamentos.TelaDetalheEquipamento;
import drome.vitae.drome.Equipamentos.TelaListagemEquipamentos;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.TelaDetalheSensor;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaDetalheUnidadeTest extends TesteComServidor {

    /**
     * Casts the found view to TextView, so an id that is missing or not a text view fails the test
     * with an exception rather than a wrong value.
     */
    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Checking only the screen type would let a test read the views before the data arrives. A
     * non-empty nome_unidade is taken as the sign that the unit's fields are shown.
     */
    private static TelaDetalheUnidade esperarUnidade(final TelaMain tela) {
        esperar(() -> telaAtual(tela) instanceof TelaDetalheUnidade && texto(telaAtual(tela).getView(), R.id.nome_unidade).length() > 0);
        return (TelaDetalheUnidade) telaAtual(tela);
    }

    /**
     * Builds the same Bundle the app passes to the unit screen. The user JSON is copied from
     * TelaMain's intent, so the unit is requested as the logged-in user.
     */
    private static View abrirUnidade(TelaMain tela, String id) {
        Bundle b = new Bundle();
        b.putString("usuario_logado_json", tela.getIntent().getStringExtra("usuario_logado_json"));
        b.putString("id_unidade", id);
        new Equipamentos_library(tela).tela_detalhes_unidade(b);
        return esperarUnidade(tela).getView();
    }

    @Test
    public void unidadeAbertaPeloCabecalhoDaListaDeEquipamentos() throws Exception {
        final TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.menu_equipamentos));
        esperar(() -> telaAtual(tela) instanceof TelaListagemEquipamentos
                && ((StickyListHeadersListView) telaAtual(tela).getView().findViewById(R.id.listView)).getCount() > 0);
        // Each row of the sticky list's inner adapter is a WrapperView. Clicking the header of row
        // 0 opens the unit that groups the first equipment, without going through a unit list.
        StickyListHeadersListView equipamentos = (StickyListHeadersListView) telaAtual(tela).getView().findViewById(R.id.listView);
        ((WrapperView) equipamentos.getWrappedList().getAdapter().getView(0, null, equipamentos.getWrappedList())).getHeader().performClick();
        View v = esperarUnidade(tela).getView();

        assertEquals("(#1) Sala de Máquinas", texto(v, R.id.nome_unidade));
        assertEquals("Laticínios Serra Azul", texto(v, R.id.cliente_unidade));
        assertEquals("Refrigeração", texto(v, R.id.sistema_unidade));
        int alarmes = 0; // new (found, not verified) alarms of the unit's sensors, 1 to 4 and 8
        // The expected count is computed from the server's occurrence data rather than fixed.
        // "visualizado" is compared as the string "0", so the fixture must store it as text.
        for (JSONObject o : servidor.ocorrencias()) {
            if (o.getString("evento").equals("found") && o.getString("visualizado").equals("0") && Arrays.asList(1, 2, 3, 4, 8).contains(o.getInt("id_sensor"))) alarmes++;
        }
        assertEquals(String.valueOf(alarmes), texto(v, R.id.txt_qnt_alarme_unidade));
        assertEquals(Color.RED, ((TextView) v.findViewById(R.id.txt_qnt_alarme_unidade)).getCurrentTextColor());

        ListView lista = (ListView) v.findViewById(R.id.list_equipamentos_unidade);
        assertEquals(2, lista.getCount());
        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals("Compressor 01", texto(linha, R.id.txtTitle));
        assertEquals("CP-01", texto(linha, R.id.porta));
        // The second equipment has no port, so the list shows the fallback "Sem Identificação" in
        // the port field.
        assertEquals("Sem Identificação", texto(lista.getAdapter().getView(1, null, lista), R.id.porta));

        GridView sensores = (GridView) v.findViewById(R.id.sensores_unidade_gridview);
        assertEquals(1, sensores.getCount());
        View sensor = sensores.getAdapter().getView(0, null, sensores);
        // Only the format is checked, because the reading varies: digits, a dot, exactly two
        // decimals, then °C (for example "23.50°C"). A locale that formats with a comma would not
        // match.
        assertTrue(texto(sensor, R.id.valor_sensor_unidade).matches("\\d+\\.\\d\\d°C"));
        assertEquals("Temperatura (°C)", texto(sensor, R.id.grandeza_sensor_unidade));
    }

    @Test
    public void equipamentoSensorEPainelDeAlarmesAbremSuasTelas() {
        final TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        View v = abrirUnidade(tela, "1");

        ((ListView) v.findViewById(R.id.list_equipamentos_unidade)).performItemClick(null, 0, 0);
        // The fragment is read right after the click, so the equipment screen must be current at
        // once; only its layout is waited for.
        assertEquals("1", ((TelaDetalheEquipamento) telaAtual(tela)).getArguments().getString("id_equipamento"));
        esperar(() -> telaAtual(tela).getView().findViewById(R.id.tela_detalhe_equipamento).getVisibility() == View.VISIBLE);
        // Back returns to the unit screen, and the view v taken earlier is used again for the next
        // click.
        tela.onBackPressed();

        ((GridView) v.findViewById(R.id.sensores_unidade_gridview)).performItemClick(null, 0, 0);
        // Sensor 8 is the only sensor in unit 1's grid and is one of the ids counted for its
        // alarms above.
        assertEquals("8", ((TelaDetalheSensor) telaAtual(tela)).getArguments().getString("id_sensor"));
        esperar(() -> telaAtual(tela).getView().findViewById(R.id.tela_detalhe_sensor).getVisibility() == View.VISIBLE);
        tela.onBackPressed();

        // The alarm flag opens the alarm list for this unit, passing id_unidade "1".
        v.findViewById(R.id.layout_flag_alarme_unidade).performClick();
        assertEquals("1", ((TelaListagemAlarmes) telaAtual(tela)).getArguments().getString("id_unidade"));
    }

    @Test
    public void unidadesSemSensoresOuSemEquipamentosMostramOsAvisos() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        // Unit 2 has one equipment and no sensors. Unit 3, opened next, has the opposite, so each
        // notice is seen both shown and hidden.
        View v = abrirUnidade(tela, "2");
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty_sensores_unidade).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.empty_equipamentos_unidade).getVisibility());
        assertEquals(1, ((ListView) v.findViewById(R.id.list_equipamentos_unidade)).getCount());

        v = abrirUnidade(tela, "3");
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty_equipamentos_unidade).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.empty_sensores_unidade).getVisibility());

        // a unit left by Back before its reply, which is none
        Dominio.setHOST(servidor.url() + "/fora");
        Bundle b = new Bundle();
        b.putString("usuario_logado_json", tela.getIntent().getStringExtra("usuario_logado_json"));
        b.putString("id_unidade", "1");
        new Equipamentos_library(tela).tela_detalhes_unidade(b);
        voltarAntesDaResposta(tela);
        // The screen opened for unit 1 must be gone after Back. The current screen is the one for
        // unit 3, opened before it, and its arguments are unchanged.
        assertEquals("3", telaAtual(tela).getArguments().getString("id_unidade"));
    }

    @Test
    public void relatorioDoPeriodoEscolhidoEBaixadoEAberto() throws Exception {
        // Called before any Calendar or SimpleDateFormat is created, because both take the default
        // time zone when they are built.
        fusoDeBrasilia();
        // The permission is granted up front so the report is written straight away; the denied
        // path is covered in the last test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        View v = abrirUnidade(tela, "1");
        Calendar inicio = Calendar.getInstance();
        // The start date is two days ago and the end date yesterday, so the start falls strictly
        // before the end and the range passes the screen's order check.
        inicio.add(Calendar.DAY_OF_MONTH, -2);
        Calendar fim = Calendar.getInstance();
        fim.add(Calendar.DAY_OF_MONTH, -1);

        v.findViewById(R.id.icone_relatorio_unidade).performClick();
        escolherPeriodo(tela, inicio, fim);
        // A one-element array lets the lambda store the intent, because captured locals must be
        // effectively final.
        final Intent[] aberto = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the condition keeps it in
        // aberto[0] the first time it is non-null.
        esperar(() -> (aberto[0] = shadowOf(tela).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_VIEW, aberto[0].getAction());
        assertEquals("application/pdf", aberto[0].getType());
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        // The file is read from the path the report is expected at. Try-with-resources closes the
        // PDDocument even when an assertion fails.
        try (PDDocument pdf = Loader.loadPDF(new File(Environment.getExternalStorageDirectory(), "DROME/Relatório.pdf"))) {
            String relatorio = new PDFTextStripper().getText(pdf);
            assertTrue(relatorio.contains("Relatório da unidade Sala de Máquinas"));
            // Both dates are formatted as two-digit day, two-digit month and four-digit year,
            // separated by slashes and joined by " a ".
            assertTrue(relatorio.contains("Período: " + f.format(inicio.getTime()) + " a " + f.format(fim.getTime())));
        }
    }

    @Test
    public void relatorioRecusaPeriodoInvertidoEPermissaoNegada() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        View v = abrirUnidade(tela, "1");
        TelaDetalheUnidade unidade = (TelaDetalheUnidade) telaAtual(tela);
        Calendar hoje = Calendar.getInstance();
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);

        v.findViewById(R.id.icone_relatorio_unidade).performClick();
        // The start date is after the end date, so the toast appears and no permission is asked.
        // This shows the date order is checked before the permission request.
        escolherPeriodo(tela, hoje, ontem);
        assertEquals("A data inicial deve ser menor que a data final", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getLastRequestedPermission());

        v.findViewById(R.id.icone_relatorio_unidade).performClick();
        escolherPeriodo(tela, ontem, hoje);
        // This test grants no permission, so a valid range leads the screen to ask for
        // WRITE_EXTERNAL_STORAGE alone.
        String[] pedidas = shadowOf(tela).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pedidas);
        // Robolectric does not answer the request, so the screen's callback is called by hand. The
        // test assumes the screen used request code 1.
        unidade.onRequestPermissionsResult(1, pedidas, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Acesso negado. Não foi possível gerar relatório.", ShadowToast.getTextOfLatestToast());
    }
}
