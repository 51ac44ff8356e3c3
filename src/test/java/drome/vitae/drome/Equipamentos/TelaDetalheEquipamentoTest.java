/*
 * Tests the equipment detail screen, reached by tapping a row of the equipment list. It covers the
 * fields shown, the panels hidden when they are empty, running an action, the alarm flag toggle
 * and the PDF report for a date range. abrirDetalhe opens the list on the first call of a test
 * while tela is still null, and later pops the detail off the back stack and reuses the list.
 * esperarDetalhe waits until the detail layout is visible and the latest dialog is closed. Tests
 * set up and verify server state by reading and editing servidor.dados() directly.
 */
package drome.vitae.drome.Equipamentos;

import android.Manifest;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import drome.vitae.drome.Alarmes.TelaListagemAlarmes;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.TelaDetalheSensor;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaDetalheEquipamentoTest extends TesteComServidor {

    private TelaMain tela;

    /** TelaMain → menu Equipamentos, waiting for the list (Ana: 0 Compressor 01, 1 Condensador, 2 Evaporador 01). */
    private ListView abrirLista() {
        tela = abrirTelaMain("ana@serraazul.example", "ana123");
        shadowOf(tela).clickMenuItem(R.id.menu_equipamentos);
        telaAtual(tela);
        final ListView lista = ((StickyListHeadersListView) tela.findViewById(R.id.listView)).getWrappedList();
        esperar(() -> lista.getAdapter().getCount() == 4);
        return lista;
    }

    /** Taps that row of the list (opened first, or gone back to) and waits for the details. */
    private void abrirDetalhe(int linha) {
        ListView lista;
        if (tela == null) {
            lista = abrirLista();
        } else {
            // Popping the back stack removes the open detail so the list is current again.
            tela.getSupportFragmentManager().popBackStackImmediate();
            lista = ((StickyListHeadersListView) tela.findViewById(R.id.listView)).getWrappedList();
        }
        // No row view is passed; the position and the id are both the row index.
        lista.performItemClick(null, linha, linha);
        assertTrue(telaAtual(tela) instanceof TelaDetalheEquipamento);
        esperarDetalhe();
    }

    private void esperarDetalhe() {
        esperar(() -> {
            View v = tela.findViewById(R.id.tela_detalhe_equipamento);
            return v.getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing();
        });
    }

    private String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private int visivel(int id) {
        return tela.findViewById(id).getVisibility();
    }

    private void esperarToast(final String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Chooses the spinner's action, taps Executar and confirms. */
    private void executarAcao(int posicao) {
        ((Spinner) tela.findViewById(R.id.spinner_acoes_equipamentos)).setSelection(posicao);
        tela.findViewById(R.id.botao_executar_acao).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Report icon → the date-range picker: sets its start and end and taps OK. */
    private void escolherPeriodo(Calendar inicio, Calendar fim) {
        tela.findViewById(R.id.icone_relatorio_equipamento).performClick();
        // Pending transactions are run so the picker fragment is attached and can be found by its
        // tag.
        tela.getFragmentManager().executePendingTransactions();
        DialogFragment seletor = (DialogFragment) tela.getFragmentManager().findFragmentByTag("Datepickerdialog");
        List<DatePicker> datas = new ArrayList<>();
        acharDatas(seletor.getDialog().getWindow().getDecorView(), datas);
        // acharDatas returns the pickers in view-tree order: the first is taken as the start date
        // and the second as the end date.
        datas.get(0).updateDate(inicio.get(Calendar.YEAR), inicio.get(Calendar.MONTH), inicio.get(Calendar.DAY_OF_MONTH));
        datas.get(1).updateDate(fim.get(Calendar.YEAR), fim.get(Calendar.MONTH), fim.get(Calendar.DAY_OF_MONTH));
        ((android.app.AlertDialog) seletor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog hands the click over through its handler
    }

    /**
     * Depth-first search through ViewGroups. It stops at a DatePicker and does not look inside it.
     */
    private static void acharDatas(View v, List<DatePicker> datas) {
        if (v instanceof DatePicker) {
            datas.add((DatePicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                acharDatas(((ViewGroup) v).getChildAt(i), datas);
            }
        }
    }

    /**
     * Today shifted by n days, keeping the current time of day.
     */
    private static Calendar dias(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        return c;
    }

    private JSONObject equipamento(int id) throws Exception {
        // Index id - 1 supposes the equipamentos array is ordered by id starting at 1, so
        // equipamento(1) is element 0.
        return servidor.dados().getJSONArray("equipamentos").getJSONObject(id - 1);
    }

    /**
     * Counts found events that are still unseen (visualizado "0") for any of the given sensors. An
     * occurrence has one id_sensor, so it is counted at most once.
     */
    private int alarmesNovos(int... sensores) throws Exception {
        int n = 0;
        for (JSONObject o : servidor.ocorrencias()) {
            for (int s : sensores) {
                if (o.getInt("id_sensor") == s && o.getString("evento").equals("found") && o.getString("visualizado").equals("0")) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void mostraDetalhesDoEquipamento() throws Exception {
        abrirDetalhe(0);
        assertEquals("(#1) Compressor 01", texto(R.id.nome_equipamento));
        assertEquals("CP-01", texto(R.id.txt_tag_identificacao));
        assertEquals("Laticínios Serra Azul", texto(R.id.txt_cliente_equipamento));
        assertEquals("Refrigeração", texto(R.id.sistema_equipamento));
        assertEquals("Sala de Máquinas", texto(R.id.unidade_equipamento));
        // The counter is red when there are new alarms, and #2196F3 when there are none.
        int alarmes = alarmesNovos(1, 2, 3);
        assertEquals(String.valueOf(alarmes), texto(R.id.txt_qnt_alarme));
        assertEquals(alarmes > 0 ? Color.RED : Color.parseColor("#2196F3"),
                ((TextView) tela.findViewById(R.id.txt_qnt_alarme)).getCurrentTextColor());
        assertNotNull(((ImageView) tela.findViewById(R.id.svg)).getDrawable());
        assertEquals(2, ((ListView) tela.findViewById(R.id.listview_sensores_equipamento)).getAdapter().getCount());
        assertEquals(1, ((GridView) tela.findViewById(R.id.set_points_gridview)).getAdapter().getCount());
        assertEquals(2, ((Spinner) tela.findViewById(R.id.spinner_acoes_equipamentos)).getAdapter().getCount());
        assertTrue(((Switch) tela.findViewById(R.id.switch_flag_alarmes)).isChecked());

        // a sensor opens its details, the alarm panel this equipment's alarms
        ListView sensores = (ListView) tela.findViewById(R.id.listview_sensores_equipamento);
        // Row 1 of the sensor list is sensor 2.
        sensores.performItemClick(null, 1, 1);
        assertTrue(telaAtual(tela) instanceof TelaDetalheSensor);
        assertEquals("2", telaAtual(tela).getArguments().getString("id_sensor"));
        tela.getSupportFragmentManager().popBackStackImmediate();
        tela.findViewById(R.id.layout_flag_alarme).performClick();
        assertTrue(telaAtual(tela) instanceof TelaListagemAlarmes);
        assertEquals("1", telaAtual(tela).getArguments().getString("id_equipamento"));
    }

    @Test
    public void paineisSemConteudoFicamEscondidos() throws Exception {
        abrirDetalhe(1);   // Condensador: no tag, no setpoint, no alarm
        assertEquals("Sem Identificação", texto(R.id.txt_tag_identificacao));
        assertEquals(View.GONE, visivel(R.id.painel_setpoints_detalhes_equipamentos));
        assertEquals(View.VISIBLE, visivel(R.id.painel_acoes_detalhes_equipamentos));
        assertEquals("0", texto(R.id.txt_qnt_alarme));
        assertEquals(Color.parseColor("#2196F3"), ((TextView) tela.findViewById(R.id.txt_qnt_alarme)).getCurrentTextColor());

        abrirDetalhe(2);   // Evaporador 01: no action
        assertEquals(View.GONE, visivel(R.id.painel_acoes_detalhes_equipamentos));
        assertEquals(View.VISIBLE, visivel(R.id.painel_setpoints_detalhes_equipamentos));
        // Executar with no registered action only shows a toast.
        tela.findViewById(R.id.botao_executar_acao).performClick();
        assertEquals("Este equipamento não possui ação cadastrada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void executaAcaoEscolhida() throws Exception {
        abrirDetalhe(0);
        // Position 0 switches the compressor off, which the server records as status "0".
        executarAcao(0);   // Desligar compressor
        esperarToast("Tudo Certo! Ação executada corretamente.");
        assertEquals("0", equipamento(1).getString("status"));
    }

    @Test
    public void acaoDesconhecidaDoServidorMostraErro() throws Exception {
        abrirDetalhe(0);
        // The action is removed on the server after the details have loaded, so the screen still
        // offers it and the server refuses it.
        equipamento(1).getJSONArray("acoes").remove(1);   // the server no longer knows "Ligar compressor"
        executarAcao(1);
        esperarToast("Algo deu errado! Verifique a conexão e tente novamente.");
    }

    @Test
    public void pedidoDosDetalhesLevaOUsuarioMesmoComAFilaDeTarefasOcupada() throws Exception {
        ListView lista = abrirLista();
        // another task holds the AsyncTask queue until the screen has started both of its requests
        CountDownLatch fila = ocuparFilaDeTarefas();
        lista.performItemClick(null, 0, 0);
        telaAtual(tela);
        fila.countDown();
        esperarDetalhe();
        assertEquals("(#1) Compressor 01", texto(R.id.nome_equipamento));
    }

    @Test
    public void mudarFlagDeAlarmesGuardaQuemMudouEAProximaCargaMostra() throws Exception {
        abrirDetalhe(0);   // Compressor 01, alarms on
        assertFalse(equipamento(1).has("flag_id_usuario"));   // showing the loaded flag posts nothing
        tela.findViewById(R.id.icone_info_alarme).performClick();   // nobody changed it yet: no dialog
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((Switch) tela.findViewById(R.id.switch_flag_alarmes)).performClick();
        esperarToast("Alarmes desativados para Compressor 01.");
        assertEquals("0", equipamento(1).getString("flag_alarmes"));

        abrirDetalhe(0);
        assertFalse(((Switch) tela.findViewById(R.id.switch_flag_alarmes)).isChecked());
        // The tap is repeated until the dialog appears, since the info about who made the change
        // comes with the load.
        esperar(() -> {
            tela.findViewById(R.id.icone_info_alarme).performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        String quando = equipamento(1).getString("flag_data_hora");   // yyyy-MM-dd HH:mm:ss
        // flag_data_hora is reordered as day, month and year from characters 8–9, 5–6 and 0–3,
        // followed by hour:minute from characters 11–15 and "h".
        assertEquals("\nÚltimo usuário a alterar o Flag de Alarme:\n\nAna Souza\nem\n" + quando.substring(8, 10) + "-"
                        + quando.substring(5, 7) + "-" + quando.substring(0, 4) + " " + quando.substring(11, 16) + "h",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void primeiroToqueNoFlagDesligadoTambemEEnviado() throws Exception {
        abrirDetalhe(1);   // Condensador Evaporativo, alarms off
        assertFalse(((Switch) tela.findViewById(R.id.switch_flag_alarmes)).isChecked());
        ((Switch) tela.findViewById(R.id.switch_flag_alarmes)).performClick();
        esperarToast("Alarmes ativados para Condensador Evaporativo.");
        assertEquals("1", equipamento(2).getString("flag_alarmes"));

        // no reply: the toggle says so, and a detail opened then shows the same notice
        Dominio.setHOST(servidor.url() + "/fora");
        ((Switch) tela.findViewById(R.id.switch_flag_alarmes)).performClick();
        esperarToast("Sem resposta do servidor...");
        // The reset leaves only a toast from opening the detail for the final check.
        ShadowToast.reset();
        tela.getSupportFragmentManager().popBackStackImmediate();
        ((StickyListHeadersListView) tela.findViewById(R.id.listView)).getWrappedList().performItemClick(null, 0, 0);
        esperarTarefas();
        assertEquals("Sem resposta do servidor...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relatorioDoPeriodoEBaixadoEAbertoNoVisualizadorDePdf() throws Exception {
        // The storage permission is granted up front, so the report is written without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        abrirDetalhe(0);
        Calendar ontem = dias(-1);
        escolherPeriodo(ontem, dias(0));
        final Intent[] visor = new Intent[1];
        // The intent is caught in an array so the lambda can assign it.
        esperar(() -> (visor[0] = shadowOf(tela).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, visor[0].getAction());
        assertEquals("application/pdf", visor[0].getType());
        // A content URI from the app's FileProvider, with a read grant, lets the viewer open the
        // file.
        assertEquals("drome.vitae.drome.fileprovider", visor[0].getData().getAuthority());
        assertTrue((visor[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        byte[] pdf = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DROME/Relatório.pdf").toPath());
        // The first four bytes are the PDF signature.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        String texto = new PDFTextStripper().getText(Loader.loadPDF(pdf));
        assertTrue(texto.contains("Relatório do equipamento Compressor 01"));
        // the first reading is the picked start day's midnight, sent as local midnight - 3 h
        ontem.set(ontem.get(Calendar.YEAR), ontem.get(Calendar.MONTH), ontem.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        SimpleDateFormat utc = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Calendar.set leaves the milliseconds in place, so / 1000 * 1000 drops them. Then
        // 10800000 ms, which is three hours, is subtracted and the time is formatted in UTC.
        assertTrue(texto.contains(utc.format(new Date(ontem.getTimeInMillis() / 1000 * 1000 - 10800000L)) + "  Temperatura de descarga: "));
    }

    @Test
    public void relatorioRecusaPeriodoInvertidoEPermissaoNegada() {
        abrirDetalhe(0);
        // An end date before the start date is refused before any permission request.
        escolherPeriodo(dias(0), dias(-1));
        assertEquals("A data inicial deve ser menor que a data final", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getLastRequestedPermission());

        escolherPeriodo(dias(-1), dias(0));   // storage permission not granted: the app asks for it
        ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, pedido.requestedPermissions[0]);
        // Denial is simulated by calling the result callback directly.
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Acesso negado. Não foi possível gerar relatório.", ShadowToast.getTextOfLatestToast());
        // Robolectric records the permission request as a started activity. After it comes
        // nothing, so no viewer was opened.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(tela).getNextStartedActivity().getAction());
        assertNull(shadowOf(tela).getNextStartedActivity());   // no viewer
    }
}
