package drome.vitae.drome.Equipamentos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import drome.vitae.drome.Alarmes.TelaListagemAlarmes;
import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Dominio;
import drome.vitae.drome.R;
import drome.vitae.drome.SolicitaDadosServidor;
import drome.vitae.drome.Unidade.TelaDetalheUnidade;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs equipment actions against the server and swaps screens inside R.id.content_fragment.
 */
public class Equipamentos_library {

	FragmentActivity activity; 
	AndroidSystemUtil androidSystemUtil;
	SolicitaDadosServidor solicitaDadosServidor;
	private String url;
	private String parametros;

	/**
	 * Construtor da Classe
	 * @param activity
	 */
	public Equipamentos_library(FragmentActivity activity) {

		this.activity = activity;
	}

	/**
	 * Two requests in sequence. The first asks the server for the operation URL of acao; the
	 * second sends the same parameters to that URL. Always returns true, even when offline or when
	 * usuario_logado has no "id".
	 */
	public boolean executarAcao(String acao, JSONObject usuario_logado) {
		androidSystemUtil = new AndroidSystemUtil();

		//Verifica se há conexão de rede
		ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(
				Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no connected network, only a toast is shown and nothing is sent.
		if (networkInfo != null && networkInfo.isConnected()) {


			try {
				// A missing "id" throws JSONException, which is caught silently: no request and no
				// message.
				String id = usuario_logado.getString("id");
				url = Dominio.getHOST()+"/equipamentos/retornaUrlOperacao/" + acao;
				parametros = "id_usuario="+id;
				new SolicitaDadosServidor(new SolicitaDadosServidor.OnFetchFinishedListener(){
					public void onFetchFinished(String output) throws Exception
					{
						// The url field is overwritten with the first response, which the second
						// request then targets.
						url = output;
						new SolicitaDadosServidor(new SolicitaDadosServidor.OnFetchFinishedListener(){
							public void onFetchFinished(String output) throws Exception
							{

								//fecha loading bar
								androidSystemUtil.fechaLoadingBar(activity);
								//parse dados da resposta (exec sucess reset sucess)
								if(output.equals("callback({\"response\": \"execAct_ack\"})\r")){
									Toast.makeText(activity,"Tudo Certo! Ação executada corretamente.", Toast.LENGTH_LONG).show();
								} else{
									Toast.makeText(activity,"Algo deu errado! Verifique a conexão e tente novamente.", Toast.LENGTH_LONG).show();
								}
							}
						}).execute(url,parametros);

					}
				}).execute(url,parametros);
				//Exibe loading bar
				androidSystemUtil.exibeLoadingBar(activity);
			} catch (JSONException e) {
			}
		} else {
			Toast.makeText(activity.getApplicationContext(),"Nenhuma conexão foi detectada",Toast.LENGTH_LONG).show();
		}

		return true;
	}
	
	
	/**
	 * Busca a tela da opção selecionada.
	 *
	 * @param parametros Devem conter todos os parametros necessários para com a página
	 */
	public void tela_listagem_equipamentos(Bundle parametros) {
		// Each screen replaces content_fragment and is pushed onto the back stack, so Back returns
		// to the previous screen.
		FragmentManager fragmentManager = activity
				.getSupportFragmentManager();
		Fragment targetFragment = new TelaListagemEquipamentos();
		targetFragment.setArguments(parametros);//set the parameters to fragment
		fragmentManager
				.beginTransaction()
				.replace(R.id.content_fragment, targetFragment)
				.addToBackStack("tag")
				.commit();
	}

	public void tela_detalhes_equipamento(Bundle parametros) {
		FragmentManager fragmentManager = activity
				.getSupportFragmentManager();
		Fragment targetFragment = new TelaDetalheEquipamento();
		targetFragment.setArguments(parametros);//set the parameters to fragment
		fragmentManager
				.beginTransaction()
				.replace(R.id.content_fragment, targetFragment)
				.addToBackStack("tag")
				.commit();
	}

	public void tela_alarmes_equipamento(Bundle parametros) {
		FragmentManager fragmentManager = activity
				.getSupportFragmentManager();
        Fragment targetFragment = new TelaListagemAlarmes();
        targetFragment.setArguments(parametros);//set the parameters to fragment
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_fragment, targetFragment)
                .addToBackStack("tag")
                .commit();
	}

	public void tela_detalhes_unidade(Bundle parametros) {
		FragmentManager fragmentManager = activity
				.getSupportFragmentManager();
		Fragment targetFragment = new TelaDetalheUnidade();
		targetFragment.setArguments(parametros);//set the parameters to fragment
		fragmentManager
				.beginTransaction()
				.replace(R.id.content_fragment, targetFragment)
				.addToBackStack("tag")
				.commit();
	}


}
