/*
 * Runs Conexao.postDados off the main thread with the first two execute arguments, then passes a
 * non-null result to the listener on the main thread.
 */
package drome.vitae.drome;

import android.os.AsyncTask;

public class SolicitaDadosServidor extends AsyncTask<String, Void, String> {

    public interface OnFetchFinishedListener {
        void onFetchFinished(String output) throws Exception;
    }

    private OnFetchFinishedListener listener;

    public SolicitaDadosServidor (OnFetchFinishedListener listener) {
        this.listener   = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // At least two arguments must be passed to execute. They are forwarded in order.
        return Conexao.postDados(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(String saida) {
        // A null result never reaches the listener, so the caller gets no callback when it occurs.
        if (saida != null) {
            // Hand the fetch result back to the caller
            try {
                listener.onFetchFinished(saida);
            } catch (Exception e) {
                // Exceptions thrown by the listener are printed and not passed on.
                e.printStackTrace();
            }
        }
    }
}
