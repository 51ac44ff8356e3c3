package drome.vitae.drome;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import drome.servidor.ServidorDrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the server stand-in: a fresh server per test on
 * 127.0.0.1, the app pointed at it through Dominio, and the waits that the app's AsyncTasks need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteComServidor {

    protected ServidorDrome servidor;

    @Before
    public void iniciaServidor() throws Exception {
        servidor = ServidorDrome.iniciar(0);
        Dominio.setHOST(servidor.url());
        Dominio.setSUPORT(servidor.url());
        Dominio.setDISPOSITIVO(servidor.url());
    }

    @After
    public void paraServidor() {
        servidor.parar();
    }

    /** Runs the main looper (where the AsyncTasks post their results) until the condition holds. */
    protected static void esperar(Callable<Boolean> condicao) {
        long limite = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < limite) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condicao.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("A condição não foi atingida a tempo");
    }

    /** Logs in through TelaLogin as a user does and returns the intent it starts TelaMain with. */
    protected Intent entrar(String email, String senha) {
        final ActivityController<TelaLogin> login = Robolectric.buildActivity(TelaLogin.class).setup();
        ((EditText) login.get().findViewById(R.id.email_login)).setText(email);
        ((EditText) login.get().findViewById(R.id.senha_login)).setText(senha);
        ((Button) login.get().findViewById(R.id.btn_login)).performClick();
        final Intent[] proxima = new Intent[1];
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                proxima[0] = shadowOf(login.get()).getNextStartedActivity();
                return proxima[0] != null;
            }
        });
        assertEquals(TelaMain.class.getName(), proxima[0].getComponent().getClassName());
        return proxima[0];
    }

    /** TelaMain opened after the login of that user. */
    protected TelaMain abrirTelaMain(String email, String senha) {
        return Robolectric.buildActivity(TelaMain.class, entrar(email, senha)).setup().get();
    }

    /** The fragment shown in TelaMain's content_fragment. */
    protected static Fragment telaAtual(TelaMain tela) {
        tela.getSupportFragmentManager().executePendingTransactions();
        return tela.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }
}
