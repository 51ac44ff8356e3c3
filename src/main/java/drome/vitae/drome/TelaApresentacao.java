/*
 * Shows a splash screen and, three seconds after each resume, either logs in automatically with
 * the e-mail and password stored in the "info" preferences or opens the login screen. The login
 * request is posted on a worker thread, and its JSON reply decides the next screen. A rejected
 * login clears the stored credentials and returns to the login screen. A successful one opens the
 * main screen with the user's data. Pausing cancels the pending timer and finishes the activity.
 */
package drome.vitae.drome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class TelaApresentacao extends AppCompatActivity {
    //Session (SharedPreferences)
    private SharedPreferences prefs;
    /**
     * Created with the activity, so it posts to the main thread; its delayed task is removed in
     * onPause.
     */
    private final Handler splash = new Handler();
    /**
     * Set by the delayed task and read again in onPostExecute to decide whether the stored
     * credentials must be cleared.
     */
    String prefsEmail;
    String prefsSenha;

    String url = "";
    /**
     * Request body built in RealizaLogin before the task starts and read by doInBackground on the
     * worker thread.
     */
    String parametros = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tela_apresentacao);
        prefs = getSharedPreferences("info", Context.MODE_PRIVATE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        splash.postDelayed(new Runnable(){
            public void run() {
                // Missing keys read as empty, so a first launch with nothing saved goes straight
                // to the login screen.
                prefsEmail =  prefs.getString("EMAIL", "");
                prefsSenha = prefs.getString("SENHA", "");

                if(!prefsEmail.isEmpty() && !prefsSenha.isEmpty()){
                    RealizaLogin(prefsEmail, prefsSenha);
                }else{
                    Intent tela = new Intent(TelaApresentacao.this, TelaLogin.class);
                    startActivity(tela);
                }

            }
        }, 3000L);

    }

    /**
     * Shows a toast and stays on the splash when no network is connected or either value is empty;
     * otherwise starts a new login task.
     */
    public void RealizaLogin(String email, String senha){
        //Verifica conexao com redes
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if(netInfo == null || !netInfo.isConnected()){

            Toast.makeText(getApplicationContext(),"Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();

        }else if(email.isEmpty() || senha.isEmpty()){

            Toast.makeText(getApplicationContext(),"Favor preencher todos os campos", Toast.LENGTH_LONG).show();

        }else{

            url = Dominio.getHOST() + "/login/login";
            // form-encoded: an e-mail or password may hold &, + or %
            parametros = "email="+Uri.encode(email)+"&password="+Uri.encode(senha)+"&mobile=1";
            SolcitaDados dados = new SolcitaDados();
            dados.execute(url);

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so onPostExecute reads the action of the most recently
        // delivered intent.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // leaving during the splash cancels its login or login screen
        splash.removeCallbacksAndMessages(null);
        // The splash is finished whenever it is paused, so it never comes back once the next
        // screen starts.
        finish();
    }

    private class SolcitaDados extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... urls) {
            // Runs off the main thread; a null result is reported in onPostExecute as no reply
            // from the server.
            String dados = Conexao.postDados(urls[0], parametros);
            return dados;
        }

        @Override
        protected void onPostExecute(String dados) {
            if (dados != null){
                try {

                    JSONObject objJson = new JSONObject(dados);
                    String erro = objJson.getString("erro");
                    String mensagem = objJson.getString("mensagem");

                    // An "erro" of "1" marks a rejected login.
                    if(erro.equals("1")){

                        // On the splash path the stored values are always non-empty here, so a
                        // rejected auto-login wipes them and sends the user to the login screen.
                        if(!prefsEmail.isEmpty() && !prefsSenha.isEmpty()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("EMAIL", "");
                            editor.putString("SENHA", "");
                            editor.commit();

                            Intent tela = new Intent(TelaApresentacao.this, TelaLogin.class);
                            startActivity(tela);
                        }

                        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
                    }else{
                        // This field is itself a JSON string, so it is parsed a second time below.
                        String parametros = objJson.getString("parametros");

                        Intent tela = new Intent(TelaApresentacao.this, TelaMain.class);

                        JSONObject parametrosJson = new JSONObject(parametros);

                        tela.putExtra("usuario_logado_json", parametrosJson.getString("usuario_logado"));
                        tela.putExtra("equipamentos_totais_usuario", parametrosJson.getString("equipamentos_totais_usuario"));
                        tela.putExtra("equipamentos_ligados_usuario", parametrosJson.getString("equipamentos_ligados_usuario"));
                        tela.putExtra("alarmes_usuario", parametrosJson.getString("alarmes_usuario"));

                        Intent in = getIntent();

                        // a push without action opens the home screen
                        if(in.getAction() != null && !Intent.ACTION_MAIN.equals(in.getAction())){
                            String dataId = in.getExtras().getString("data_id");
                            // Keeps only the text before the first underscore, upper-cased: an
                            // action of "sensor_alert" is passed on as "SENSOR".
                            tela.putExtra("action", in.getAction().toUpperCase().split("_")[0]);
                            tela.putExtra("data_id", dataId);
                        }

                        startActivity(tela);

                    }

                } catch (JSONException e) {
                    // If the reply cannot be parsed, nothing is opened and the splash remains on
                    // screen.
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(getApplicationContext(),"Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }

    }

}
