/*
 * Drives TelaInicio, the home fragment inside TelaMain, against the per-test server from
 * TesteComServidor. Each test edits the server's data or its occurrence list and then logs in. It
 * then checks the counters, the alarm bar chart, the calendar's calibration marks with their
 * dialogs and PDF download, the support message, the chat page and the panel links. The screen
 * fills itself from AsyncTasks, so each check after an action goes through esperar. esperar runs
 * the main looper until a condition holds, or fails after twenty seconds.
 */
package drome.vitae.drome;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.Callable;

import drome.vitae.drome.Alarmes.TelaListagemAlarmes;
import drome.vitae.drome.Equipamentos.TelaListagemEquipamentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaInicioTest extends TesteComServidor {

    /**
     * Seconds in a day. Server times such as inicio and data_hora are epoch seconds, so dividing
     * by DIA and multiplying back gives the start of that UTC day.
     */
    private static final long DIA = 86400;

    /**
     * Builds a condition for esperar that rereads the TextView on each poll, so it holds only once
     * the shown text equals the expected text. telaAtual is called on every poll because a menu
     * click can replace the fragment.
     */
    private static Callable<Boolean> mostra(final TelaMain tela, final int id, final String esperado) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return esperado.equals(((TextView) telaAtual(tela).getView().findViewById(id)).getText().toString());
            }
        };
    }

    /**
     * Ids are 1-based, so id 2 is index 1 of the list. The tests change what the server answers by
     * putting values into the returned object.
     */
    private JSONObject dado(String lista, int id) throws Exception {
        return servidor.dados().getJSONArray(lista).getJSONObject(id - 1);
    }

    /**
     * Appends an unseen 'found' occurrence of alarm 1 for the given sensor. Its id is the list
     * size plus one, so ids run 1..n as long as occurrences are only added here after a clear.
     */
    private void alarme(int sensor, long dataHora) throws Exception {
        servidor.ocorrencias().add(new JSONObject().put("id", servidor.ocorrencias().size() + 1)
                .put("id_alarme", 1).put("id_sensor", sensor).put("data_hora", dataHora)
                .put("evento", "found").put("visualizado", "0"));
    }

    @Test
    public void contadoresVemDoServidorAoAbrirPeloMenuEAoAtualizar() throws Exception {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        // With equipment 2 turned on, the counter below shows 3/3. Turning equipment 1 off later
        // brings it down to 2/3.
        dado("equipamentos", 2).put("status", "1");
        // The list is cleared so the alarm count starts from the single occurrence added next.
        servidor.ocorrencias().clear();
        alarme(1, servidor.inicio());

        // Opening the home screen from the menu must fetch fresh counts rather than keep the ones
        // from login.
        shadowOf(tela).clickMenuItem(R.id.menu_inicio);
        esperar(mostra(tela, R.id.valor_indice_equipamentos, "3/3"));
        esperar(mostra(tela, R.id.valor_indice_alarmes, "1"));

        dado("equipamentos", 1).put("status", "0");
        alarme(2, servidor.inicio());
        // The refresh action must reload both counters: one equipment fewer turned on, and one
        // more unseen alarm.
        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperar(mostra(tela, R.id.valor_indice_equipamentos, "2/3"));
        esperar(mostra(tela, R.id.valor_indice_alarmes, "2"));
    }

    @Test
    public void graficoTemUmaBarraPorDiaComOsAlarmesDoCliente() throws Exception {
        // The chart's days are checked in the device zone, so the zone is set to the one where the
        // app's dates match the server's.
        fusoDeBrasilia();
        // Truncates the server's start to the start of its day. For example, inicio = 5*DIA + 7000
        // gives hoje = 5*DIA.
        long hoje = servidor.inicio() / DIA * DIA;
        servidor.ocorrencias().clear();
        // Two alarms today (sensors 1 and 5) and one yesterday are this client's occurrences.
        alarme(1, hoje + 100);
        alarme(5, hoje + 200);
        alarme(2, hoje - DIA + 300);
        alarme(10, hoje - 2 * DIA);  // outro cliente
        final TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        final BarChart grafico = (BarChart) tela.findViewById(R.id.chart_qnt_alarmes);
        // The chart is filled by an AsyncTask, so its data is polled until it exists.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return grafico.getData() != null;
            }
        });

        BarDataSet barras = grafico.getData().getDataSets().get(0);
        // Expected counts, oldest first: nothing three days ago, nothing two days ago (sensor 10's
        // alarm belongs to another client), one yesterday and two today.
        float[] contagens = {0, 0, 1, 2};
        assertEquals(4, barras.getEntryCount());
        for (int i = 0; i < 4; i++) {
            // Bar i is the day that is 3 - i days before hoje's epoch day, so the four bars cover
            // three days ago through today.
            LocalDate dia = LocalDate.ofEpochDay(hoje / DIA - 3 + i);
            BarEntry barra = barras.getEntryForIndex(i);
            // Each bar's x is an epoch second strictly inside its day in the device zone. The
            // x-axis formatter must turn that x back into the day's dd/MM.
            assertTrue(barra.getX() > dia.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
                    && barra.getX() < dia.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
            assertEquals(contagens[i], barra.getY(), 0f);
            assertEquals(dia.format(DateTimeFormatter.ofPattern("dd/MM")),
                    grafico.getXAxis().getValueFormatter().getFormattedValue(barra.getX(), grafico.getXAxis()));
        }
    }

    /** The day's view in the calendar's shown months (null if not shown). */
    private static View diaDoCalendario(View v, CalendarDay dia) throws Exception {
        // Matches a day cell by its simple class name and only if it is visible, so a hidden cell
        // for the same date is passed over.
        if (v.getClass().getSimpleName().equals("DayView") && v.getVisibility() == View.VISIBLE) {
            // getDate is looked up by reflection because the cell's class is not referenced here.
            // setAccessible lets the call go through even when that class is not public.
            java.lang.reflect.Method getDate = v.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            // A cell for another date ends this branch with null, and the search moves on to the
            // parent's next child.
            return dia.equals(getDate.invoke(v)) ? v : null;
        }
        // Depth-first search over the children. For a view that is not a ViewGroup, the loop
        // condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View achado = diaDoCalendario(((ViewGroup) v).getChildAt(i), dia);
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    /**
     * A day counts as marked when its text carries at least one DotSpan over its whole length.
     */
    private static boolean marcado(View dia) {
        CharSequence texto = ((TextView) dia).getText();
        return texto instanceof Spanned && ((Spanned) texto).getSpans(0, texto.length(), DotSpan.class).length > 0;
    }

    /**
     * Goes through local midnight in the default zone, so the CalendarDay gets the same year,
     * month and day as d.
     */
    private static CalendarDay calendarDay(LocalDate d) {
        return CalendarDay.from(Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /** Shows the day's month and returns the day's view once the calendar has laid it out. */
    private static View tocar(final MaterialCalendarView calendario, final CalendarDay dia) {
        // A one-element array lets the anonymous Callable hand the found view back to this method.
        final View[] achado = new View[1];
        esperar(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // setCurrentDate is issued again on every poll, because the month's cells may not
                // be laid out yet on the first try.
                calendario.setCurrentDate(dia);
                achado[0] = diaDoCalendario(calendario, dia);
                return achado[0] != null;
            }
        });
        return achado[0];
    }

    @Test
    public void calendarioMarcaAsCalibracoesEODiaAbreOsDetalhes() throws Exception {
        // The epoch day of the server's start. The calibration dates below are day offsets from
        // it.
        LocalDate inicio = LocalDate.ofEpochDay(servidor.inicio() / DIA);
        dado("calibracoes", 3).put("vencimento_dias", -5);   // dois sensores do cliente vencem no mesmo dia
        final TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        final MaterialCalendarView calendario = (MaterialCalendarView) tela.findViewById(R.id.calendario);
        // Five days before holds the two overdue sensors, and ten days after holds a calibration
        // still to come. Twenty days before belongs to another client and must stay unmarked.
        final CalendarDay vencido = calendarDay(inicio.minusDays(5));
        CalendarDay aVencer = calendarDay(inicio.plusDays(10));
        CalendarDay doOutroCliente = calendarDay(inicio.minusDays(20));
        // The marks come from an AsyncTask, so only the first check polls. Once the overdue day is
        // marked, the other days are checked directly.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return marcado(tocar(calendario, vencido));
            }
        });
        assertTrue(marcado(tocar(calendario, aVencer)));
        assertFalse(marcado(tocar(calendario, doOutroCliente)));

        // Tapping the overdue day opens a dialog that names both sensors due that day.
        tocar(calendario, vencido).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Calibração de sensores vencidas", shadowOf(dialogo).getTitle());
        assertTrue(shadowOf(dialogo).getMessage().toString().contains("Pressão de sucção"));
        assertTrue(shadowOf(dialogo).getMessage().toString().contains("Temperatura da câmara"));

        // An unmarked day opens no dialog, so the latest dialog stays the same object.
        tocar(calendario, doOutroCliente).performClick();
        assertSame(dialogo, ShadowAlertDialog.getLatestAlertDialog());

        tocar(calendario, aVencer).performClick();
        dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Calibração de sensores à vencer", shadowOf(dialogo).getTitle());
        assertTrue(shadowOf(dialogo).getMessage().toString().contains("Temperatura de descarga"));
        assertFalse(shadowOf(dialogo).getMessage().toString().contains("Pressão de sucção"));

        // The positive button starts TelaWebView with the pending-calibrations address and the pdf
        // flag, which makes it download instead of browse.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pagina = shadowOf(tela).getNextStartedActivity();
        assertEquals(TelaWebView.class.getName(), pagina.getComponent().getClassName());
        assertEquals(servidor.url() + "/verificacoes/pushCalibracoesPendentes/1", pagina.getStringExtra("website_address"));
        assertTrue(pagina.getBooleanExtra("pdf", false));

        // The download is saved to external storage, so the permission is granted before the web
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final TelaWebView web = Robolectric.buildActivity(TelaWebView.class, pagina).setup().get();
        final Intent[] leitor = new Intent[1];
        // Polls until TelaWebView hands the saved file to a PDF viewer.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                leitor[0] = shadowOf(web).getNextStartedActivity();
                return leitor[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, leitor[0].getAction());
        assertEquals("application/pdf", leitor[0].getType());
        // The text inside the saved file must name this client's calibrations, so the file came
        // from this request.
        File pdf = new File(Environment.getExternalStorageDirectory(), "DROME/Calibrações.pdf");
        try (PDDocument documento = Loader.loadPDF(pdf)) {
            assertTrue(new PDFTextStripper().getText(documento).contains("Calibrações pendentes - Laticínios Serra Azul"));
        }

        // a download that fails (the server has no such client) opens nothing and says so
        pagina.putExtra("website_address", servidor.url() + "/verificacoes/pushCalibracoesPendentes/99");
        // Reuses the same intent with id 99. esperarTarefas waits for the download task, after
        // which a toast is expected and no viewer is started.
        TelaWebView falha = Robolectric.buildActivity(TelaWebView.class, pagina).setup().get();
        esperarTarefas();
        assertEquals("Sem resposta do servidor...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(falha).getNextStartedActivity());
    }

    @Test
    public void mensagemDeSuporteVaiAoServidorComNomeEEmailDoUsuario() throws Exception {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        final EditText mensagem = (EditText) tela.findViewById(R.id.mensagem_suporte);
        // &, % and = check that the message is encoded in the form and arrives unchanged.
        mensagem.setText("Câmara 2 & porta = 50% aberta?");

        tela.findViewById(R.id.btn_enviar_sugestao).performClick();
        // Success is seen through the toast with the user's name. After it, the field is cleared
        // and the server holds exactly one contact.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Mensagem enviada com sucesso! Obrigado, Ana Souza.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("", mensagem.getText().toString());
        assertEquals(1, servidor.contatos().size());
        JSONObject contato = servidor.contatos().get(0);
        assertEquals("Ana Souza", contato.getString("nome"));
        assertEquals("ana@serraazul.example", contato.getString("email"));
        assertEquals("Câmara 2 & porta = 50% aberta?", contato.getString("mensagem"));

        // sent from the home screen opened by the menu, which is left before the replies
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.menu_inicio));
        // The menu replaced the fragment, so the field and button are looked up on the new
        // fragment's view.
        View inicio = telaAtual(tela).getView();
        ((TextView) inicio.findViewById(R.id.mensagem_suporte)).setText("Outra mensagem");
        inicio.findViewById(R.id.btn_enviar_sugestao).performClick();
        // Leaving before the reply must still let the message reach the server, which the second
        // contact proves.
        voltarAntesDaResposta(tela);
        assertEquals(2, servidor.contatos().size());
    }

    @Test
    public void semRespostaDoServidorAvisaFechaOCarregandoEGuardaOTexto() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        // With the server stopped, every later request fails.
        servidor.parar();

        shadowOf(tela).clickMenuItem(R.id.action_refresh);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Sem resposta do servidor...".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The loading dialog shown for the request must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the failed refresh, the counter keeps the value it had from login.
        assertEquals("2/3", ((TextView) tela.findViewById(R.id.valor_indice_equipamentos)).getText().toString());

        // Reset so the next wait sees a new toast, not the one left from the refresh.
        ShadowToast.reset();
        EditText mensagem = (EditText) tela.findViewById(R.id.mensagem_suporte);
        mensagem.setText("Olá");
        tela.findViewById(R.id.btn_enviar_sugestao).performClick();
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Sem resposta do servidor...".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed send keeps the user's text so it can be sent again.
        assertEquals("Olá", mensagem.getText().toString());
    }

    @Test
    public void chatAbreAPaginaDeSuporte() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");

        // The chat button starts TelaWebView. Building that activity from the intent must load the
        // support chat page with s=1.
        tela.findViewById(R.id.chatButtonInicio).performClick();
        Intent chat = shadowOf(tela).getNextStartedActivity();
        assertEquals(TelaWebView.class.getName(), chat.getComponent().getClassName());
        TelaWebView web = Robolectric.buildActivity(TelaWebView.class, chat).setup().get();
        assertEquals(servidor.url() + "/chat.php?s=1", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void paineisAbremAsListagensComOsArgumentosDaInicio() {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        // The home fragment's arguments. Each listing opened from a panel must receive this same
        // Bundle object.
        Bundle argumentos = telaAtual(tela).getArguments();

        tela.findViewById(R.id.painel_quantidade_equipamentos).performClick();
        assertTrue(telaAtual(tela) instanceof TelaListagemEquipamentos);
        assertSame(argumentos, telaAtual(tela).getArguments());

        // Going back returns to the home screen so the second panel can be clicked.
        tela.onBackPressed();
        tela.findViewById(R.id.painel_quantidade_alarmes).performClick();
        assertTrue(telaAtual(tela) instanceof TelaListagemAlarmes);
        assertSame(argumentos, telaAtual(tela).getArguments());
    }
}
