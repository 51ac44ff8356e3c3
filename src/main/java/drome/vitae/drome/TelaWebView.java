package drome.vitae.drome;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows the page at extra "website_address" (JavaScript on, links stay in this WebView). With the
 * boolean extra "pdf" the address serves a PDF: it is downloaded and opened by DownloadTask, and this
 * screen stays blank.
 */
public class TelaWebView extends AppCompatActivity {

    WebView webView;
    String website_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tela_web_view);

        website_address = getIntent().getStringExtra("website_address");

        if (getIntent().getExtras().getBoolean("pdf")) {
            // Mesmo caminho dos relatórios: o arquivo é gravado em DROME/ e aberto no leitor de PDF
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                new DownloadTask(this, website_address, "Calibrações.pdf");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            webView = (WebView) findViewById(R.id.web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(website_address);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new DownloadTask(this, website_address, "Calibrações.pdf");
            } else {
                Toast.makeText(getApplicationContext(), "Acesso negado. Não foi possível gerar relatório.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
