package drome.vitae.drome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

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
    private final TimeZone fuso = TimeZone.getDefault();

    @Before
    public void iniciaServidor() throws Exception {
        servidor = ServidorDrome.iniciar(0);
        Dominio.setHOST(servidor.url());
        Dominio.setSUPORT(servidor.url());
        Dominio.setDISPOSITIVO(servidor.url());
        // FileProvider keeps the external storage root of the first test that used it; each test has its own.
        Field raizes = FileProvider.class.getDeclaredField("sCache");
        raizes.setAccessible(true);
        ((Map<?, ?>) raizes.get(null)).clear();
    }

    @After
    public void paraServidor() {
        servidor.parar();
        TimeZone.setDefault(fuso);
    }

    /** Puts the device in Brasília, where the app's dates and the server's line up; undone after the test. */
    protected static void fusoDeBrasilia() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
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

    /** Runs the results of every AsyncTask started so far, once their background steps are done. */
    protected static void esperarTarefas() {
        final boolean[] feitas = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                feitas[0] = true;
            }
        });
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return feitas[0];
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the AsyncTask queue with a task of its own until the latch is counted down. */
    protected static CountDownLatch ocuparFilaDeTarefas() {
        final CountDownLatch fila = new CountDownLatch(1);
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    fila.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return fila;
    }

    /** The user goes back from the screen just opened before its replies arrive; then they arrive. */
    protected static void voltarAntesDaResposta(TelaMain tela) {
        telaAtual(tela);
        tela.onBackPressed();
        esperarTarefas();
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

    /** Sets the start and end dates in the date-range picker a screen showed, taps OK and runs the click. */
    protected static void escolherPeriodo(Activity tela, Calendar inicio, Calendar fim) {
        tela.getFragmentManager().executePendingTransactions();
        AlertDialog dialogo = (AlertDialog) ((DialogFragment) tela.getFragmentManager().findFragmentByTag("Datepickerdialog")).getDialog();
        ViewGroup campos = (ViewGroup) ((ViewGroup) ((ViewGroup) dialogo.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        ((DatePicker) campos.getChildAt(1)).updateDate(inicio.get(Calendar.YEAR), inicio.get(Calendar.MONTH), inicio.get(Calendar.DAY_OF_MONTH));
        ((DatePicker) campos.getChildAt(3)).updateDate(fim.get(Calendar.YEAR), fim.get(Calendar.MONTH), fim.get(Calendar.DAY_OF_MONTH));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
