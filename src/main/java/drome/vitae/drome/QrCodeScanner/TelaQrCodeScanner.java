/*
 * Full-screen QR code scanner that forwards the logged-in user's JSON to whichever screen the
 * scanned text selects. onResume starts the camera once the CAMERA permission is granted; on API
 * 23 and up the permission is requested at runtime. onPause and onDestroy stop the camera. While
 * scanning, a background thread re-enables autofocus about once per second. handleResult splits
 * the text on "/" and opens TelaMain with the action and id for equipamentos, sensores or remotas,
 * and TelaApresentacao for anything else.
 */
package drome.vitae.drome.QrCodeScanner;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.zxing.Result;

import drome.vitae.drome.TelaApresentacao;
import drome.vitae.drome.TelaMain;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class TelaQrCodeScanner extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * Holds the most recently started autofocus thread so that it can be interrupted.
     */
    Thread thread_focus;
    /**
     * Passed unchanged to whichever screen is opened next.
     */
    String usuario_logado_json;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry extras. Otherwise getExtras returns null and this line
        // throws a NullPointerException.
        this.usuario_logado_json=extras.getString("usuario_logado_json");

        // Below API 23, camera permission is granted at install time, so no runtime request is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission();
            }
        }
    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array means the request was cancelled, and nothing is shown
                // then.
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!cameraAccepted) {
                        Toast.makeText(TelaQrCodeScanner.this, "Permissão negada!", Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // True when the user denied the permission earlier without choosing
                            // not to be asked again. Only then does the dialog offer to request
                            // the permission once more.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                displayAlertMessage("Você deve conceder acesso para as duas permissões", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Camera setup happens only on API 23 and up, and only once the permission check passes.
        // Otherwise the permission is requested again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                if (scannerView == null) {
                    scannerView = new ZXingScannerView(this);
                    setContentView(scannerView);
                }

                // Autofocus starts off here. The thread below turns it on from the main thread
                // about once per second.
                scannerView.setAutoFocus(false);
                scannerView.setResultHandler(TelaQrCodeScanner.this);
                scannerView.startCamera();
                // Bound to the main looper so that setAutoFocus runs on the UI thread, not on the
                // sleeping background thread.
                final Handler handler = new  Handler(Looper.getMainLooper());
                thread_focus=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops only when interrupted, which onPause and handleResult do.
                        // SystemClock.sleep keeps the interrupt flag, so the loop exits at the next
                        // check.
                        while (!Thread.currentThread().isInterrupted()){
                            SystemClock.sleep(1000);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    scannerView.setAutoFocus(true); // reativa o foco automático da câmera
                                }
                            });
                        }
                    }
                });
                // Every resume starts a new thread, and onPause interrupts it.
                thread_focus.start();
            } else {
                requestPermission();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts the camera and a focus thread again
        if (thread_focus != null) thread_focus.interrupt();
        scannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scannerView.stopCamera();
    }

    /**
     * The negative button has no listener, so Cancelar only closes the dialog.
     */
    public void displayAlertMessage(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(TelaQrCodeScanner.this).setMessage(message).setPositiveButton("OK", listener).setNegativeButton("Cancelar", null).create().show();
    }

    @Override
    public void handleResult(Result result) {
        /////// Interrompendo a thread de regulagem de foco da câmera //////////
        thread_focus.interrupt();

        // A text such as a//b/c/sensores/42 splits into "a", "", "b", "c", "sensores", "42". That
        // is six parts, with action "sensores" and id "42". A text with one path segment fewer
        // gives five parts and goes to TelaApresentacao.
        String[] url_array=result.getText().split("/");

        // Verificando o formato da url lida //
        if(url_array.length==6){
            // Obtendo a action e o id a partir da url //
            String action=url_array[4];
            String data_id=url_array[5];

            // The action must match exactly and in lower case. Any other value at index 4 falls
            // through to TelaApresentacao.
            if(
                    action.equals("equipamentos")
                            || action.equals("sensores")
                            || action.equals("remotas")
                    ){
                Intent intent_tela_main = new Intent(TelaQrCodeScanner.this,TelaMain.class);
                intent_tela_main.putExtra("usuario_logado_json",this.usuario_logado_json);
                intent_tela_main.removeExtra("data_id");
                intent_tela_main.putExtra("action", action);
                intent_tela_main.putExtra("data_id", data_id);
                // start the activity connect to the specified class
                startActivity(intent_tela_main);
            }
            else{
                final Intent intent_tela_apresentacao = new Intent(TelaQrCodeScanner.this, TelaApresentacao.class);

                intent_tela_apresentacao.putExtra("usuario_logado_json",this.usuario_logado_json);
                intent_tela_apresentacao.setAction(Intent.ACTION_MAIN);

                // Start the next Activity
                startActivity(intent_tela_apresentacao);
            }
        }
        else{
            final Intent intent_tela_apresentacao = new Intent(TelaQrCodeScanner.this, TelaApresentacao.class);

            intent_tela_apresentacao.putExtra("usuario_logado_json",this.usuario_logado_json);
            intent_tela_apresentacao.setAction(Intent.ACTION_MAIN);

            // Start the next Activity
            startActivity(intent_tela_apresentacao);
        }
    }
}
