/*
 * Sends a remote action command to the server and opens the remote list and detail fragments.
 * executarAcao chains two SolicitaDadosServidor requests. The first, sent with the user id,
 * returns the path of the command for the action. The second calls that path, and its reply
 * decides which toast appears. The url and parametros fields are shared by both steps and
 * rewritten by the first reply.
 */
package drome.vitae.drome.Remotas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.R;
import drome.vitae.drome.SolicitaDadosServidor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe referente a o controle das informações de remotas
 */
public class Remotas_library {
    SolicitaDadosServidor solicitaDadosServidor;

    AndroidSystemUtil androidSystemUtil;

    FragmentActivity activity;

    private String url, parametros;

    public Remotas_library(FragmentActivity activity){
        this.activity = activity;
    }

    /**
     * Returns true in every case, including when there is no network or the user JSON has no "id".
     * Results are reported only through toasts.
     */
    public boolean executarAcao(String acao,JSONObject usuario_logado_json){
        //utilitários do Android
        androidSystemUtil=new AndroidSystemUtil();
        ConnectivityManager connMgr = (ConnectivityManager)this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Nothing is sent without an active, connected network; a toast reports that instead.
        if (networkInfo != null && networkInfo.isConnected()) {

            try {
                String id_usuario = usuario_logado_json.getString("id");
                url=Dominio.getHOST() + "/equipamentos/retornaUrlOperacao/" + acao;
                //parametros com json logado
                parametros = "id_usuario=" + id_usuario;
                new SolicitaDadosServidor(new SolicitaDadosServidor.OnFetchFinishedListener() {
                    @Override
                    public void onFetchFinished(final String resultado) throws Exception {
                        String url_comando = resultado;
                        // Every "/drome/" in the returned path becomes "/" before the host is
                        // prefixed. For example, "/drome/remotas/x" becomes "/remotas/x".
                        if (url_comando.contains("/drome/")) {
                            url_comando = url_comando.replace("/drome/","/");
                        }
                        url = Dominio.getHOST() + url_comando;
                        parametros = "";
                        new SolicitaDadosServidor(new SolicitaDadosServidor.OnFetchFinishedListener() {

                            @Override
                            public void onFetchFinished(String resultado) throws Exception {
                                // The loading bar shown after the first request closes here,
                                // whatever the reply.
                                androidSystemUtil.fechaLoadingBar(activity);

                                // Success requires this exact reply, including the trailing
                                // carriage return. Any other text gives the failure toast.
                                if (resultado.equals("callback({\"response\": \"execAct_ack\"})\r")) {
                                    Toast.makeText(activity, "Tudo Certo! Ação executada corretamente.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(activity, "Algo deu errado! Verifique a conexão e tente novamente.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).execute(url,parametros);
                    }
                }).execute(url,parametros);

                // Reached only when the user id was read, so a JSONException leaves no loading bar
                // open.
                androidSystemUtil.exibeLoadingBar(activity);
            } catch (JSONException e) {
            }
        }else{
            Toast.makeText(activity.getApplicationContext(), "Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public void tela_listagem_remotas(Bundle parametros){
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        Fragment tela_fragment = new TelaListagemRemotas();
        tela_fragment.setArguments(parametros);
        // replace swaps out whatever fragment is in content_fragment, and addToBackStack lets Back
        // return to it.
        fragmentManager.beginTransaction()
                .replace(R.id.content_fragment, tela_fragment)
                .addToBackStack("tag")
                .commit();
    }

    public void tela_detalhes_remota(Bundle parametros){
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        // Same transaction as tela_listagem_remotas, with the Bundle becoming TelaDetalheRemota's
        // arguments.
        Fragment tela_fragment = new TelaDetalheRemota();
        tela_fragment.setArguments(parametros);
        fragmentManager.beginTransaction()
                .replace(R.id.content_fragment, tela_fragment)
                .addToBackStack("tag")
                .commit();
    }
}
