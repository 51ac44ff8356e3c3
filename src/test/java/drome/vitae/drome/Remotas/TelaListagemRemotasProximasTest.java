/*
 * Drives the nearby-remotes screen through Robolectric's Wi-Fi shadows. Each test starts with the
 * phone joined to the "Fazenda" network, sets a scan list, opens the screen from TelaMain's menu
 * and sends the scan-results broadcast by hand. entrarNaRedeDrome then taps the first device
 * network, fakes the connected broadcast and returns the configuration dialog. Saving or
 * cancelling that dialog is checked against the Wi-Fi values the test server recorded and against
 * the network the shadow last enabled. The tela field lives across abrirTela calls within one
 * test, so the login runs once and later calls only reopen the menu.
 */
package drome.vitae.drome.Remotas;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import drome.vitae.drome.Dominio;
import drome.vitae.drome.R;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi scan, the join and the connection events are the host's part: Robolectric's
 * ShadowWifiManager gives the scan results and the test sends the broadcasts Android would send.
 */
public class TelaListagemRemotasProximasTest extends TesteComServidor {

    private Application app;
    private WifiManager wifi;
    /**
     * Network id that addNetwork returned for the phone's own network; later asserts compare
     * getLastEnabledNetwork with it to prove the app switched back.
     */
    private int redeFazenda;
    /**
     * Null until the first abrirTela, which logs in; every later call in the same test reuses this
     * activity.
     */
    private TelaMain tela;

    /**
     * Runs before each test: grants coarse location, registers the SSID in the quoted form
     * WifiConfiguration uses, and reports the phone as connected to it.
     */
    @Before
    public void celularNaRedeDaFazenda() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration fazenda = new WifiConfiguration();
        fazenda.SSID = "\"Fazenda\"";
        redeFazenda = wifi.addNetwork(fazenda);
        conectadoA("Fazenda", redeFazenda);
    }

    /**
     * Replaces the shadow's connection info, so getConnectionInfo reports this SSID and network id
     * with supplicant state COMPLETED, that is, fully associated.
     */
    private void conectadoA(String ssid, int rede) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(rede);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Connection info with state DISCONNECTED and no SSID or id set, so the save and cancel paths
     * are also exercised with no previous network.
     */
    private void semRedeWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Scan results carry the bare SSID, unlike the quoted WifiConfiguration form, which is why the
     * assertions below quote names only when reading saved networks.
     */
    private static ScanResult rede(String ssid, String bssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        return r;
    }

    /** TelaMain's "Remotas próximas" menu (after the login, the first time), then the scan results broadcast. */
    private ListView abrirTela(ScanResult... redes) {
        // Set before the menu click and the broadcast, so any getScanResults read by the screen
        // sees this list.
        shadowOf(wifi).setScanResults(Arrays.asList(redes));
        if (tela == null) {
            tela = abrirTelaMain("ana@serraazul.example", "ana123");
        }
        shadowOf(tela).clickMenuItem(R.id.menu_remotas_proximas);
        ListView lista = telaAtual(tela).getView().findViewById(R.id.listViewWifiDrome);
        // Robolectric never scans on its own, so the test sends the broadcast that ends a real
        // scan; idling the main looper then runs the receiver and the list update before the
        // ListView is returned.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return lista;
    }

    /**
     * SSIDs of every configured network, in quoted form, used to check which scanned networks the
     * screen added.
     */
    private List<String> redesSalvas() {
        List<String> ssids = new ArrayList<String>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            ssids.add(c.SSID);
        }
        return ssids;
    }

    /** Taps the first DROME network, joins it and returns the configuration dialog. */
    private Dialog entrarNaRedeDrome() {
        // Four networks, two with the device prefix; only those two may reach the list, the first
        // one at row 0 with its BSSID as the detail line.
        ListView lista = abrirTela(rede("Fazenda", "00:11:22:33:44:55"), rede("DROME_WIFI_0001", "aa:bb:cc:00:00:01"),
                rede("Vizinho", "00:11:22:33:44:66"), rede("DROME_WIFI_0002", "aa:bb:cc:00:00:02"));
        assertEquals(2, lista.getAdapter().getCount());
        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals("DROME_WIFI_0001", ((TextView) linha.findViewById(R.id.nome_rede_wifi)).getText().toString());
        assertEquals("aa:bb:cc:00:00:01", ((TextView) linha.findViewById(R.id.detalhes_rede_wifi)).getText().toString());
        // Both device networks are saved as configurations, and the unrelated network is not.
        assertTrue(redesSalvas().containsAll(Arrays.asList("\"DROME_WIFI_0001\"", "\"DROME_WIFI_0002\"")));
        assertFalse(redesSalvas().contains("\"Vizinho\""));

        // The tap must enable the device network; the first element of getLastEnabledNetwork is
        // its network id.
        lista.performItemClick(linha, 0, 0);
        int redeDrome = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"DROME_WIFI_0001\"", shadowOf(wifi).getWifiConfiguration(redeDrome).SSID);

        // Mimics the join finishing: connection info first, then NETWORK_STATE_CHANGED with a
        // connected Wi-Fi NetworkInfo, so the handler sees a consistent state when the looper runs
        // it.
        conectadoA("DROME_WIFI_0001", redeDrome);
        NetworkInfo conectada = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, conectada));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        // The spinner lists every network of the scan
        assertEquals(4, ((Spinner) dialogo.findViewById(R.id.spinner_redes_wifi)).getAdapter().getCount());
        return dialogo;
    }

    /**
     * Polls through the shared esperar helper until the newest toast has exactly this text.
     */
    private static void esperarToast(final String texto) {
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return texto.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * After the save, the server must hold the SSID the phone was on before the tap (not the
     * device network) plus the typed password and port. The phone must then be back on that
     * network.
     */
    @Test
    public void configuraARedeDoDispositivoPelaRedeDromeProxima() {
        Dialog dialogo = entrarNaRedeDrome();

        ((EditText) dialogo.findViewById(R.id.password)).setText("fazenda123");
        ((EditText) dialogo.findViewById(R.id.porta)).setText("8081");
        dialogo.findViewById(R.id.btnSalvar).performClick();
        esperarToast("Dados salvos com sucesso");

        assertEquals("Fazenda", servidor.wifiSsid());
        assertEquals("fazenda123", servidor.wifiSenha());
        assertEquals("8081", servidor.wifiPorta());
        assertFalse(dialogo.isShowing());
        // Back to the network the phone was on
        assertEquals(redeFazenda, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // The same with the phone on no Wi-Fi network at the tap
        semRedeWifi();
        // Clears the first success toast; otherwise esperarToast would match it at once and the
        // second save would go unchecked.
        ShadowToast.reset();
        // tela is already set here, so this reopens the menu without a second login.
        dialogo = entrarNaRedeDrome();
        ((EditText) dialogo.findViewById(R.id.password)).setText("casa123");
        dialogo.findViewById(R.id.btnSalvar).performClick();
        esperarToast("Dados salvos com sucesso");
        // The port field is left untouched in this run, so only the password is checked.
        assertEquals("casa123", servidor.wifiSenha());
    }

    /**
     * Covers an empty password that sends nothing, a device that does not answer, and cancel
     * returning the phone to its network.
     */
    @Test
    public void senhaVaziaNaoEnviaDispositivoForaDoArAvisaECancelarVoltaARede() {
        Dialog dialogo = entrarNaRedeDrome();
        // Remembers the newest toast, so the check after the empty-password save can show that no
        // new toast appeared.
        String ultimoToast = ShadowToast.getTextOfLatestToast();

        dialogo.findViewById(R.id.btnSalvar).performClick();
        // Runs a second of scheduled main-looper work; the newest toast must still be the
        // remembered one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ultimoToast, ShadowToast.getTextOfLatestToast());

        // Points the device address at the test server's /desligado path, where the save fails, as
        // the warning toast and the null SSID below show.
        Dominio.setDISPOSITIVO(servidor.url() + "/desligado");
        ((EditText) dialogo.findViewById(R.id.password)).setText("fazenda123");
        dialogo.findViewById(R.id.btnSalvar).performClick();
        esperarToast("Verifique se o dispositivo está ligado e na mesma rede WIFI.");
        assertNull(servidor.wifiSsid());
        // A failed save leaves the dialog open and sends nothing to the server.
        assertTrue(dialogo.isShowing());

        // Cancelling must re-enable the network the phone was on before the tap.
        dialogo.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(redeFazenda, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // The same with the phone on no Wi-Fi network at the tap
        semRedeWifi();
        // With no earlier network to return to, cancel only has to close the dialog.
        dialogo = entrarNaRedeDrome();
        dialogo.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void semRedeDromeMostraAVisaoVazia() {
        // A scan with only a non-device network must produce an empty adapter and show the empty
        // view.
        ListView lista = abrirTela(rede("Fazenda", "00:11:22:33:44:55"));

        assertEquals(0, lista.getAdapter().getCount());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.empty_list_item).getVisibility());

        // each reload (the pull to refresh) replaces the screen's receiver instead of adding one
        TelaListagemRemotasProximas proximas = (TelaListagemRemotasProximas) telaAtual(tela);
        proximas.recarregaListaRedesWifi();
        proximas.recarregaListaRedesWifi();
        // Counts only the screen's own receiver type, since other receivers may be registered for
        // the same action.
        int receptores = 0;
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))) {
            receptores += r instanceof TelaListagemRemotasProximas.WifiReceiver ? 1 : 0;
        }
        assertEquals(1, receptores);
    }
}
