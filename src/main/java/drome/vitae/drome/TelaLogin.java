/*
 * Checks for an active network and filled-in fields, then posts a form-encoded login on a
 * background task and handles the JSON reply on the main thread. Erro "1" shows the server's
 * mensagem as a toast; any other value reads the nested "parametros" JSON for the four extras
 * passed to TelaMain. The fields email, senha and parametros are set by RealizaLogin before the
 * task starts and are read by the task later, so they carry the request from the click to the
 * reply.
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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form. Same request and reply handling as TelaApresentacao's automatic login; on success the
 * credentials are saved in prefs "info" (EMAIL, SENHA) and TelaMain is started.
 */
public class TelaLogin extends AppCompatActivity {
    //Session (SharedPreferences)
    private SharedPreferences prefs;

    EditText campoEmail;
    EditText campoSenha;
    Button btnLogin;

    /**
     * The last values submitted, not the form's current text; onPostExecute stores these, and only
     * when the server accepts them.
     */
    String email = "";
    String senha = "";

    String url = "";
    /**
     * Read by doInBackground on the worker thread, so it must be assigned before execute is
     * called.
     */
    String parametros = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tela_login);
        prefs = getSharedPreferences("info", Context.MODE_PRIVATE);

        campoEmail = (EditText) findViewById(R.id.email_login);
        campoSenha = (EditText) findViewById(R.id.senha_login);
        btnLogin = (Button) findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read at click time; toString on the EditText text gives ""
                // rather than null, so the isEmpty checks below are enough.
                RealizaLogin(campoEmail.getText().toString(), campoSenha.getText().toString());
            }
        });

    }

    public void RealizaLogin(String email, String senha){
        //Verifica conexao com redes
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        // The network check comes first, so with no connection the user gets this toast even if
        // fields are empty, and no request is made.
        if(netInfo == null || !netInfo.isConnected()){

            Toast.makeText(getApplicationContext(),"Nenhuma conexão foi detectada", Toast.LENGTH_LONG).show();

        }else if(email.isEmpty() || senha.isEmpty()){

            Toast.makeText(getApplicationContext(),"Favor preencher todos os campos", Toast.LENGTH_LONG).show();

        }else{

            // Guardados para serem salvos nas preferências se o login for aceito
            this.email = email;
            this.senha = senha;

            // Passed to the task as its argument; postDados trims it before opening the
            // connection.
            url = Dominio.getHOST() + "/login/login";
            // form-encoded: an e-mail or password may hold &, + or %
            parametros = "email="+Uri.encode(email)+"&password="+Uri.encode(senha)+"&mobile=1";
            // A new task for every click, since an AsyncTask instance can be executed only once.
            SolicitaLogin dados = new SolicitaLogin();
            dados.execute(url);

        }

    }

    private class SolicitaLogin extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... urls) {
            String dados = Conexao.postDados(urls[0], parametros);
            return dados;
        }

        @Override
        protected void onPostExecute(String dados) {
            // Null comes from Conexao on an exception or a status outside 2xx.
            if (dados != null){
                try {

                    // The '\r' that Conexao adds after each line falls between JSON tokens, where
                    // the parser skips it as whitespace.
                    JSONObject objJson = new JSONObject(dados);
                    String erro = objJson.getString("erro");
                    String mensagem = objJson.getString("mensagem");

                    if(erro.equals("1")){

                        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();

                    }else{
                        // "parametros" arrives as a string holding JSON, so it is parsed a second
                        // time; a missing key makes getString throw and control goes to the catch
                        // below.
                        JSONObject parametrosJson = new JSONObject(objJson.getString("parametros"));

                        Intent tela = new Intent(TelaLogin.this, TelaMain.class);

                        tela.putExtra("usuario_logado_json", parametrosJson.getString("usuario_logado"));
                        tela.putExtra("equipamentos_totais_usuario", parametrosJson.getString("equipamentos_totais_usuario"));
                        tela.putExtra("equipamentos_ligados_usuario", parametrosJson.getString("equipamentos_ligados_usuario"));
                        tela.putExtra("alarmes_usuario", parametrosJson.getString("alarmes_usuario"));

                        // Lidos por TelaApresentacao (login automático) e TelaInicio (e-mail do contato)
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("EMAIL", email);
                        editor.putString("SENHA", senha);
                        editor.commit();

                        startActivity(tela);
                        // Finishing removes the login screen, so Back from TelaMain does not
                        // return to it.
                        finish();

                    }

                } catch (JSONException e) {
                    // A malformed reply or a missing key ends here with only a stack trace and no
                    // toast.
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(getApplicationContext(),"Sem resposta do servidor...", Toast.LENGTH_LONG).show();
            }
        }

    }

}
