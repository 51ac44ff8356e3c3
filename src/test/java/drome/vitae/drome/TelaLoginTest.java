/*
 * Tests login against the per-test server: logging in through TelaLogin and the e-mail and
 * password saved in the "info" preferences. It also tests the automatic login TelaApresentacao
 * does on the next start, and the cases of a refused login, an empty field and no network. Results
 * come from AsyncTasks, so checks after a click wait through esperar. The last test swaps the
 * AsyncTask executor to show that no request is made.
 */
package drome.vitae.drome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaLoginTest extends TesteComServidor {

    /**
     * The preferences file where the app keeps the saved login under EMAIL and SENHA.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE);
    }

    private static String texto(TelaMain tela, int id) {
        return ((TextView) telaAtual(tela).getView().findViewById(id)).getText().toString();
    }

    /** Starts TelaApresentacao as the launcher does and returns what it opens after the splash. */
    private static Intent iniciarApp() {
        // Launched as the user launches it. After 3000 ms the splash is over, but the next screen
        // is still polled for because a saved login is first checked with the server.
        final ActivityController<TelaApresentacao> apresentacao =
                Robolectric.buildActivity(TelaApresentacao.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        final Intent[] proxima = new Intent[1];
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                proxima[0] = shadowOf(apresentacao.get()).getNextStartedActivity();
                return proxima[0] != null;
            }
        });
        return proxima[0];
    }

    /**
     * Counts the server's unseen 'found' occurrences on sensors 10 and 11, which this test counts
     * as Carla's client's, to get the expected alarm counter.
     */
    private int alarmesNovosDoCliente2() throws Exception {
        int n = 0;
        for (JSONObject o : servidor.ocorrencias()) {
            int sensor = o.getInt("id_sensor");
            if (o.getString("evento").equals("found") && o.getString("visualizado").equals("0") && (sensor == 10 || sensor == 11)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void entrarMostraAInicioDoUsuarioESalvaOLoginParaOProximoInicio() throws Exception {
        // a password with &, + and %, which the form must carry encoded
        servidor.dados().getJSONArray("usuarios").getJSONObject(2).put("senha", "c&rla+10%");
        // Opens TelaMain with the exact intent that TelaLogin produced for Carla, user index 2 and
        // id 3.
        TelaMain tela = Robolectric.buildActivity(TelaMain.class, entrar("carla@valeverde.example", "c&rla+10%")).setup().get();

        assertTrue(telaAtual(tela) instanceof TelaInicio);
        assertEquals("Carla Dias", texto(tela, R.id.nome_usuario));
        assertEquals("Administrador", texto(tela, R.id.nivel_usuario));
        assertEquals("Frigorífico Vale Verde", texto(tela, R.id.nome_cliente_usuario));
        assertEquals("1/1", texto(tela, R.id.valor_indice_equipamentos));
        assertEquals(String.valueOf(alarmesNovosDoCliente2()), texto(tela, R.id.valor_indice_alarmes));
        // The password with &, + and % must come back exactly as typed.
        assertEquals("carla@valeverde.example", prefs().getString("EMAIL", ""));
        assertEquals("c&rla+10%", prefs().getString("SENHA", ""));

        // O próximo início entra sozinho com o login salvo
        Intent proxima = iniciarApp();
        assertEquals(TelaMain.class.getName(), proxima.getComponent().getClassName());
        // The automatic login passes TelaMain the same user, id 3, and the same equipment total as
        // the manual login.
        assertEquals(3, new JSONObject(proxima.getStringExtra("usuario_logado_json")).getInt("id"));
        assertEquals("1", proxima.getStringExtra("equipamentos_totais_usuario"));
    }

    @Test
    public void senhaErradaMostraAMensagemDoServidorEFicaNoLogin() {
        ActivityController<TelaLogin> login = Robolectric.buildActivity(TelaLogin.class).setup();
        ((EditText) login.get().findViewById(R.id.email_login)).setText("carla@valeverde.example");
        ((EditText) login.get().findViewById(R.id.senha_login)).setText("errada");
        ((Button) login.get().findViewById(R.id.btn_login)).performClick();

        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "E-mail ou senha inválidos.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After a refused login, no screen is started, TelaLogin stays open and nothing is saved.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        assertFalse(login.get().isFinishing());
        assertFalse(prefs().contains("EMAIL"));
    }

    @Test
    public void loginSalvoRecusadoNoInicioLimpaOLoginEAbreTelaLogin() {
        // A saved password that the server now refuses.
        prefs().edit().putString("EMAIL", "carla@valeverde.example").putString("SENHA", "antiga").commit();

        Intent proxima = iniciarApp();

        assertEquals(TelaLogin.class.getName(), proxima.getComponent().getClassName());
        assertEquals("E-mail ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        // The saved login is blanked to empty strings rather than removed, so a null default still
        // reads back as an empty string.
        assertEquals("", prefs().getString("EMAIL", null));
        assertEquals("", prefs().getString("SENHA", null));
    }

    @Test
    public void campoVazioOuSemConexaoAvisaENaoEnvia() {
        // Holds every task handed to the AsyncTask executor instead of running it, so an empty
        // list means no request was started.
        final List<Runnable> enviados = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable tarefa) {
                enviados.add(tarefa);
            }
        });
        ActivityController<TelaLogin> login = Robolectric.buildActivity(TelaLogin.class).setup();
        ((EditText) login.get().findViewById(R.id.email_login)).setText("carla@valeverde.example");
        ((Button) login.get().findViewById(R.id.btn_login)).performClick();
        // An empty password is reported before any network check.
        assertEquals("Favor preencher todos os campos", ShadowToast.getTextOfLatestToast());

        ((EditText) login.get().findViewById(R.id.senha_login)).setText("carla123");
        // With no active network, the app reports that no connection was detected.
        shadowOf((ConnectivityManager) login.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((Button) login.get().findViewById(R.id.btn_login)).performClick();
        assertEquals("Nenhuma conexão foi detectada", ShadowToast.getTextOfLatestToast());

        assertTrue(enviados.isEmpty());
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }
}
