/*
 * Checks that each menu entry of TelaMain shows the expected fragment with the logged-in user's
 * JSON in its arguments. It also checks that the QR code action starts TelaQrCodeScanner with that
 * same JSON.
 */
package drome.vitae.drome;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;

import drome.vitae.drome.Alarmes.TelaListagemAlarmes;
import drome.vitae.drome.Equipamentos.TelaListagemEquipamentos;
import drome.vitae.drome.QrCodeScanner.TelaQrCodeScanner;
import drome.vitae.drome.Remotas.TelaListagemRemotas;
import drome.vitae.drome.Remotas.TelaListagemRemotasProximas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class TelaMainTest extends TesteComServidor {

    /**
     * Clicks the item, then asserts the exact fragment class and that usuario_logado_json equals
     * the activity's field. Returns the fragment for further checks.
     */
    private static Fragment abrir(TelaMain tela, int item, Class<?> esperada) {
        shadowOf(tela).clickMenuItem(item);
        Fragment atual = telaAtual(tela);
        assertEquals(esperada, atual.getClass());
        assertEquals(tela.usuario_logado_json, atual.getArguments().getString("usuario_logado_json"));
        return atual;
    }

    @Test
    public void menuAbreCadaTelaComOUsuario() {
        TelaMain tela = abrirTelaMain("bruno@serraazul.example", "bruno123");

        abrir(tela, R.id.menu_equipamentos, TelaListagemEquipamentos.class);
        abrir(tela, R.id.menu_alarmes, TelaListagemAlarmes.class);
        abrir(tela, R.id.menu_remotas, TelaListagemRemotas.class);
        abrir(tela, R.id.menu_remotas_proximas, TelaListagemRemotasProximas.class);
        // The home screen opened from the menu must also carry a click_menu argument.
        assertNotNull(abrir(tela, R.id.menu_inicio, TelaInicio.class).getArguments().getString("click_menu"));

        // The QR action starts an activity instead of swapping fragments, so it is read from the
        // started intents.
        shadowOf(tela).clickMenuItem(R.id.action_qr_code);
        Intent qr = shadowOf(tela).getNextStartedActivity();
        assertEquals(TelaQrCodeScanner.class.getName(), qr.getComponent().getClassName());
        assertEquals(tela.usuario_logado_json, qr.getStringExtra("usuario_logado_json"));
    }
}
