/*
 * Feeds data messages into FirebaseMessagingService.onMessageReceived and inspects the
 * notifications it posts through Robolectric's NotificationManager shadow. The first test follows
 * one notification's "Visualizar" action from end to end: the intent inside its PendingIntent
 * opens TelaApresentacao, which logs in with stored credentials and starts TelaMain, which shows
 * TelaDetalheEquipamento for the message's data_id. The second test checks that separate messages
 * get separate notifications and intents, and what happens when a message has no action or no
 * data_id. Server-backed screens rely on TesteComServidor.
 */
package drome.vitae.drome;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import drome.vitae.drome.Equipamentos.TelaDetalheEquipamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseMessagingServiceTest extends TesteComServidor {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void notificacaoAbreTelaMainNosDetalhesDoEquipamento() {
        receber("Alarme", "Compressor 01 em alarme", "equipamentos", "1");

        // The channel "drome_notificacoes" must exist with high importance once a message has been
        // received.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificacoes.getNotificationChannel("drome_notificacoes").getImportance());
        // The notification id follows data_id: data_id "1" gives notification 1, and a message
        // without data_id ends up as notification 0.
        Notification notificacao = shadowOf(notificacoes).getNotification(1);
        assertEquals("drome_notificacoes", notificacao.getChannelId());
        assertEquals("Visualizar", notificacao.actions[0].title.toString());
        // getSavedIntent recovers the Intent wrapped in the action's PendingIntent, which is then
        // launched as a tap on the action would launch it.
        Intent aberta = shadowOf(notificacao.actions[0].actionIntent).getSavedIntent();

        // The credentials are saved before TelaApresentacao starts, because it logs in with them
        // before moving on to TelaMain.
        app.getSharedPreferences("info", Context.MODE_PRIVATE).edit()
                .putString("EMAIL", "ana@serraazul.example").putString("SENHA", "ana123").commit();
        final TelaApresentacao apresentacao = Robolectric.buildActivity(TelaApresentacao.class, aberta).setup().get();
        // Advances the paused main looper by three seconds so delayed work posted by
        // TelaApresentacao gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        final Intent[] paraMain = new Intent[1];
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so it is kept in a one-element array
                // that the anonymous class can write to.
                paraMain[0] = shadowOf(apresentacao).getNextStartedActivity();
                return paraMain[0] != null;
            }
        });
        assertEquals(TelaMain.class.getName(), paraMain[0].getComponent().getClassName());

        final Fragment detalhes = telaAtual(Robolectric.buildActivity(TelaMain.class, paraMain[0]).setup().get());
        assertTrue(detalhes instanceof TelaDetalheEquipamento);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                TextView nome = (TextView) detalhes.getView().findViewById(R.id.nome_equipamento);
                // The name appears only after the details have been loaded from the server, so the
                // check is retried through esperar.
                return "(#1) Compressor 01".equals(nome.getText().toString());
            }
        });
    }

    @Test
    public void cadaMensagemTemNotificacaoEIntentProprias() throws Exception {
        // The action "Equipamentos" has a capital letter here while the next message uses
        // "equipamentos"; both must give actions starting with "EQUIPAMENTOS_".
        receber("Alarme", "Compressor 01 em alarme", "Equipamentos", "1");
        Thread.sleep(5); // o carimbo da ação é em milissegundos
        receber("Alarme", "Compressor 02 em alarme", "equipamentos", "2");

        assertEquals(2, shadowOf(notificacoes).getAllNotifications().size());
        Intent primeira = shadowOf(shadowOf(notificacoes).getNotification(1).actions[0].actionIntent).getSavedIntent();
        Intent segunda = shadowOf(shadowOf(notificacoes).getNotification(2).actions[0].actionIntent).getSavedIntent();
        assertEquals("Compressor 02 em alarme",
                shadowOf(notificacoes).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1", primeira.getStringExtra("data_id"));
        assertEquals("2", segunda.getStringExtra("data_id"));
        assertTrue(primeira.getAction().startsWith("EQUIPAMENTOS_"));
        // Actions must differ because Android matches PendingIntents on action and component but
        // not on extras; with equal actions the second PendingIntent would share the first one's
        // data_id.
        assertNotEquals(primeira.getAction(), segunda.getAction());
        assertEquals(TelaApresentacao.class.getName(), segunda.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set, so a tap brings an existing TelaApresentacao to the
        // top instead of stacking a new one over it.
        assertTrue((segunda.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // without an action each notification still keeps its own data_id; without data_id it still shows
        receber("Aviso", "Primeiro aviso", null, "3");
        receber("Aviso", "Segundo aviso", null, "4");
        Intent semAcao = shadowOf(shadowOf(notificacoes).getNotification(3).actions[0].actionIntent).getSavedIntent();
        assertEquals("3", semAcao.getStringExtra("data_id"));
        // tapped, it logs in and opens TelaMain's home screen
        app.getSharedPreferences("info", Context.MODE_PRIVATE).edit()
                .putString("EMAIL", "ana@serraazul.example").putString("SENHA", "ana123").commit();
        final TelaApresentacao apresentacao = Robolectric.buildActivity(TelaApresentacao.class, semAcao).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        esperar(() -> shadowOf(apresentacao).peekNextStartedActivity() != null);
        // With no "action" extra passed along, TelaMain opens its home screen instead of a details
        // screen.
        assertNull(shadowOf(apresentacao).getNextStartedActivity().getStringExtra("action"));
        receber("Aviso", "Aviso geral", "equipamentos", null);
        // Notification 0 is the message without data_id, which is still shown.
        assertEquals("Aviso geral", shadowOf(notificacoes).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Builds a data-only message; a null action or id leaves that key out entirely instead of
     * adding it empty, and each message goes to a newly built service.
     */
    private void receber(String titulo, String mensagem, String acao, String id) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("x").addData("title", titulo).addData("message", mensagem);
        if (acao != null) m.addData("action", acao);
        if (id != null) m.addData("data_id", id);
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(m.build());
    }
}
