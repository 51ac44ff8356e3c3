/*
 * Checks Remotas_library.executarAcao against TesteComServidor's server: after logging in, it runs
 * action "102" with the logged-in user JSON, waits for the success toast, then confirms that the
 * status of remote 2 in the server data went from "0" to "1".
 */
package drome.vitae.drome.Remotas;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;

import static org.junit.Assert.assertEquals;

public class Remotas_libraryTest extends TesteComServidor {

    @Test
    public void executarAcaoExecutaAAcaoDaRemotaPeloCaminhoDevolvido() throws Exception {
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        // Index 1 is remote 2. The same JSONObject is read before and after the action, so the
        // last assert sees the server's change to that object.
        final JSONObject estocagem = servidor.dados().getJSONArray("remotas").getJSONObject(1);
        assertEquals("0", estocagem.getString("status"));

        // Action 102 ("Reconectar remota") of the offline remote 2
        new Remotas_library(tela).executarAcao("102", new JSONObject(tela.getIntent().getStringExtra("usuario_logado_json")));
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Tudo Certo! Ação executada corretamente.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("1", estocagem.getString("status"));
    }
}
