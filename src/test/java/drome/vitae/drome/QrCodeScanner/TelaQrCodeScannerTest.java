/*
 * Drives TelaQrCodeScanner through Robolectric: scanned text is passed to handleResult, and the
 * test checks which activity is started next. URLs ending in qrcode/<kind>/<id> for equipamentos,
 * sensores or remotas lead to TelaMain with that kind's detail fragment and the logged-in user's
 * JSON. Any other text returns to TelaApresentacao. The tests also cover the focus thread across
 * pause and resume and the flow after camera permission is denied. A back camera is registered
 * before each test, and SonoReal replaces SystemClock.sleep in every test of the class.
 */
package drome.vitae.drome.QrCodeScanner;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import drome.vitae.drome.Equipamentos.TelaDetalheEquipamento;
import drome.vitae.drome.R;
import drome.vitae.drome.Remotas.TelaDetalheRemota;
import drome.vitae.drome.Sensores.TelaDetalheSensor;
import drome.vitae.drome.TelaApresentacao;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;
import me.dm7.barcodescanner.core.CameraPreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Applies SonoReal to every test in this class.
 */
@Config(shadows = TelaQrCodeScannerTest.SonoReal.class)
public class TelaQrCodeScannerTest extends TesteComServidor {

    /**
     * Stand-in for the device's SystemClock.sleep, which blocks the thread. Robolectric's only moves
     * its clock on, so the scanner's focus thread would post to the main looper without pause.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class SonoReal extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                // A real sleep blocks the calling thread for ms milliseconds, so a loop that
                // sleeps between steps runs at that pace.
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the interrupt status, so it is set again
                // for code that checks it after sleep returns early.
                Thread.currentThread().interrupt();
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void cameraTraseira() {
        // Under Robolectric, Camera.getNumberOfCameras counts only cameras added through
        // ShadowCamera, so camera 0 is registered as back-facing for the scanner to find.
        Camera.CameraInfo traseira = new Camera.CameraInfo();
        traseira.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, traseira);
    }

    @Test
    public void qrCodeDoEquipamentoAbreTelaMainNosDetalhes() throws Exception {
        // Granting the permission first lets setup open the camera without first asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TelaMain inicio = abrirTelaMain("ana@serraazul.example", "ana123");
        // The scanner is started from TelaMain's QR menu item, and that intent is reused so the
        // scanner gets exactly what TelaMain passes on.
        telaAtual(inicio).onOptionsItemSelected(new RoboMenuItem(R.id.action_qr_code));
        ActivityController<TelaQrCodeScanner> controle = Robolectric.buildActivity(TelaQrCodeScanner.class,
                shadowOf(inicio).getNextStartedActivity()).setup();
        final TelaQrCodeScanner scanner = controle.get();
        // The preview is added to the view tree only once the camera is open, so the test waits
        // for a CameraPreview anywhere under the content view.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return temPreviewDaCamera(scanner.findViewById(android.R.id.content));
            }
        });
        // leaving the screen stops the focus thread; coming back starts one again
        Thread foco = scanner.thread_focus;
        controle.pause();
        // The join is capped at three seconds, so a thread that keeps running fails the next
        // assert instead of hanging the test.
        foco.join(3000);
        assertFalse(foco.isAlive());
        controle.resume();
        // Reads the field again, not foco, because resume must have created a new thread.
        assertTrue(scanner.thread_focus.isAlive());

        // lerQrCode runs the URL through real QR encoding and decoding, so handleResult gets a
        // Result like one from the camera.
        scanner.handleResult(lerQrCode("https://drome.example/qrcode/equipamentos/1"));

        Intent paraMain = shadowOf(scanner).getNextStartedActivity();
        assertEquals(TelaMain.class.getName(), paraMain.getComponent().getClassName());
        // The user JSON must be forwarded unchanged from the intent TelaMain was opened with.
        assertEquals(inicio.getIntent().getStringExtra("usuario_logado_json"), paraMain.getStringExtra("usuario_logado_json"));
        TelaMain main = Robolectric.buildActivity(TelaMain.class, paraMain).setup().get();
        assertTrue(telaAtual(main) instanceof TelaDetalheEquipamento);
        esperarTexto(telaAtual(main), R.id.nome_equipamento, "(#1) Compressor 01");
    }

    @Test
    public void qrCodesDeSensorEDeRemotaAbremSeusDetalhes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The logged-in intent from entrar is redirected to the scanner and reused for both scans.
        Intent comUsuario = entrar("ana@serraazul.example", "ana123").setClass(app, TelaQrCodeScanner.class);

        // The http scheme is accepted as well; the first test used https.
        Fragment sensor = telaDoQrCode(comUsuario, "http://drome.example/qrcode/sensores/1");
        assertTrue(sensor instanceof TelaDetalheSensor);
        esperarTexto(sensor, R.id.nome_sensor, "(#1) Temperatura de descarga");

        Fragment remota = telaDoQrCode(comUsuario, "http://drome.example/qrcode/remotas/1");
        assertTrue(remota instanceof TelaDetalheRemota);
        esperarTexto(remota, R.id.nome_remota, "(#1) Remota Sala de Máquinas");
    }

    @Test
    public void outrosTextosVoltamParaTelaApresentacao() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TelaQrCodeScanner scanner = Robolectric.buildActivity(TelaQrCodeScanner.class,
                new Intent(app, TelaQrCodeScanner.class).putExtra("usuario_logado_json", "{\"id\":\"1\"}")).setup().get();

        // Each text fails a different check: an unknown kind, an extra path segment, and text that
        // is not a URL at all.
        String[] textos = {
                "https://drome.example/qrcode/alarmes/1",           // ação desconhecida
                "https://drome.example/drome/qrcode/equipamentos/1", // um segmento a mais
                "Compressor 01"
        };
        for (String texto : textos) {
            scanner.handleResult(new Result(texto, null, null, BarcodeFormat.QR_CODE));
            Intent volta = shadowOf(scanner).getNextStartedActivity();
            // The text is used as the assert message, so a failure names the input that caused it.
            assertEquals(texto, TelaApresentacao.class.getName(), volta.getComponent().getClassName());
            assertEquals(Intent.ACTION_MAIN, volta.getAction());
            assertEquals("{\"id\":\"1\"}", volta.getStringExtra("usuario_logado_json"));
        }
    }

    @Test
    public void permissaoNegadaAvisaEExplicaQuandoAndroidPede() {
        // With the permission denied, setup must ask for it, and that request is what the
        // responses below answer.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        TelaQrCodeScanner scanner = Robolectric.buildActivity(TelaQrCodeScanner.class,
                new Intent(app, TelaQrCodeScanner.class).putExtra("usuario_logado_json", "{}")).setup().get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions[0]);
        String[] camera = {Manifest.permission.CAMERA};
        int[] negada = {PackageManager.PERMISSION_DENIED};

        // Pedido cancelado: nada é mostrado
        scanner.onRequestPermissionsResult(pedido.requestCode, new String[0], new int[0]);
        assertEquals(0, ShadowToast.shownToastCount());

        // Negada com "não perguntar de novo": só o aviso
        scanner.onRequestPermissionsResult(pedido.requestCode, camera, negada);
        assertEquals("Permissão negada!", ShadowToast.getTextOfLatestToast());
        // shouldShowRequestPermissionRationale is false by default, so only the toast appears and
        // no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Negada uma vez: aviso e explicação, cujo OK pede de novo
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        scanner.onRequestPermissionsResult(pedido.requestCode, camera, negada);
        // Two toasts in all: the earlier denial's and this one.
        assertEquals(2, ShadowToast.shownToastCount());
        AlertDialog explicacao = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explicacao.isShowing());
        explicacao.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks reach their listener through a main-looper message, so idling lets
        // the listener run and make the new request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest novoPedido = shadowOf(scanner).getLastRequestedPermission();
        // A new request object must exist, with the same request code so its answer comes back
        // through the same branch.
        assertNotSame(pedido, novoPedido);
        assertEquals(Manifest.permission.CAMERA, novoPedido.requestedPermissions[0]);
        assertEquals(pedido.requestCode, novoPedido.requestCode);
    }

    /**
     * A new scanner for each text means getNextStartedActivity sees only the intent from that
     * scan.
     */
    private Fragment telaDoQrCode(Intent paraScanner, String texto) {
        TelaQrCodeScanner scanner = Robolectric.buildActivity(TelaQrCodeScanner.class, paraScanner).setup().get();
        scanner.handleResult(new Result(texto, null, null, BarcodeFormat.QR_CODE));
        Intent paraMain = shadowOf(scanner).getNextStartedActivity();
        return telaAtual(Robolectric.buildActivity(TelaMain.class, paraMain).setup().get());
    }

    /** What the camera would hand over: the text encoded in a QR image and decoded from it by zxing. */
    private static Result lerQrCode(String texto) throws Exception {
        // Draws a 200 by 200 image in row-major order: pixel (x, y) is at index y * 200 + x,
        // opaque black for a set module and opaque white otherwise.
        int lado = 200;
        BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        int[] pixels = new int[lado * lado];
        for (int y = 0; y < lado; y++) {
            for (int x = 0; x < lado; x++) {
                pixels[y * lado + x] = matriz.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // HybridBinarizer turns the luminance back into black and white, and QRCodeReader returns
        // the decoded text with QR_CODE as the format.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(lado, lado, pixels))));
    }

    /**
     * Depth-first search of the view tree; it returns true as soon as any descendant is a
     * CameraPreview.
     */
    private static boolean temPreviewDaCamera(View view) {
        if (view instanceof CameraPreview) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (temPreviewDaCamera(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void esperarTexto(final Fragment tela, final int id, final String texto) {
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                // Retried through esperar, because the fragment's text fills in only after its
                // data loads.
                return texto.equals(((TextView) tela.getView().findViewById(id)).getText().toString());
            }
        });
    }
}
