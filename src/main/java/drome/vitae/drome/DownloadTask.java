/*
 * Downloads a file with HTTP GET into a DROME folder on external storage, then opens it as a PDF
 * through a FileProvider content URI. The constructor starts the work at once. onPreExecute shows
 * a toast and the loading dialog, doInBackground streams the response to disk, and onPostExecute
 * closes the dialog and either reports that nothing arrived or starts a viewer. The baixado flag
 * is the only state handed from the background step to the UI step.
 */
package drome.vitae.drome;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {

    private Context context;
    private String  downloadUrl             = "";
    private String  downloadFileName        = "";
    /**
     * The same instance both shows and closes the dialog, which fechaLoadingBar requires.
     */
    AndroidSystemUtil androidSystemUtil     = new AndroidSystemUtil();
    // true once the whole file is saved; a failed download opens nothing
    private boolean baixado                 = false;

    public DownloadTask(Context context, String downloadUrl, String downloadFileName) {
        this.context            = context;
        this.downloadUrl        = downloadUrl;
        this.downloadFileName   = downloadFileName;

        // AsyncTask.execute must run on the main thread, so the constructor must too. Each
        // DownloadTask starts exactly one download.
        new dowloadRelatorio().execute();
    }

    private class dowloadRelatorio extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Preparando relatório. Aguarde...", Toast.LENGTH_LONG).show();

            // This dialog also closes by itself after 30 seconds, even if the download is still
            // running.
            androidSystemUtil.exibeLoadingBar(context);
        }

        @Override
        protected void onPostExecute(Void result) {
            androidSystemUtil.fechaLoadingBar(context);
            if (!baixado) {
                Toast.makeText(context, "Sem resposta do servidor...", Toast.LENGTH_LONG).show();
                return;
            }

            // This path must match the one written in doInBackground, or the viewer is handed a
            // file that is not there.
            File  file         = new File(Environment.getExternalStorageDirectory() + "/DROME/" + downloadFileName);
            // The authority must match a FileProvider registered for this app, or getUriForFile
            // throws.
            Uri   uri          = FileProvider.getUriForFile(context, "drome.vitae.drome.fileprovider", file);
            Intent intent       = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                // Without this grant, the viewer app cannot read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no installed app handles application/pdf, startActivity throws
            // ActivityNotFoundException.
            context.startActivity(intent);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                URL                     url             = new URL(downloadUrl);
                HttpURLConnection       c               = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    // Connect and read each time out after 60 seconds.
                    c.setReadTimeout(60000);
                    c.setConnectTimeout(60000);
                    c.connect();

                // A status other than 200 is only logged and the code carries on. For status 400
                // and above, getInputStream then throws, which lands in the catch and leaves
                // baixado false.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    Log.e("HTTP_erro", "Server returned HTTP " + c.getResponseCode() + " " + c.getResponseMessage());

                File    download        = new File(Environment.getExternalStorageDirectory() + "/DROME");
                // mkdir creates only the last folder level.
                if (!download.exists())
                    download.mkdir();
                File                    file            = new File(download, downloadFileName);
                if (file.exists())
                    file.delete();
                if(!file.exists())
                    file.createNewFile();
                FileOutputStream        f               = new FileOutputStream(file);
                InputStream             in              = c.getInputStream();
                int                     read;
                // Reads in chunks of up to 1 MiB.
                byte[] buffer                           = new byte[1024 * 1024];
                while ((read = in.read(buffer)) != -1) {
                    f.write(buffer, 0, read);
                }
                f.close();
                in.close();
                // Set only after both streams are closed, so any exception earlier leaves it
                // false.
                baixado = true;

                return null;
            } catch (Exception e) {
                // The exception is not rethrown. onPostExecute learns of the failure only through
                // baixado.
                e.printStackTrace();
            }

            return null;
        }
    }
}
