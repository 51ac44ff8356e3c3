/*
 * Swaps the activity's content_fragment container to the alarm list or to an alarm detail screen,
 * passing the given Bundle as its arguments. Each swap is pushed on the back stack, so Back
 * returns to the screen shown before.
 */
package drome.vitae.drome.Alarmes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import drome.vitae.drome.R;

public class Alarmes_library {

    FragmentActivity activity;

    public Alarmes_library(FragmentActivity a){
        this.activity = a;
    }

    public void tela_listagem_alarmes(Bundle parametros){
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        Fragment tela_atual = new TelaListagemAlarmes();
        tela_atual.setArguments(parametros);
        fragmentManager.beginTransaction().replace(R.id.content_fragment, tela_atual ).addToBackStack("tag").commit();
    }

    /**
     * The list screen calls this with usuario_logado_json and id_dado_alarme in the Bundle.
     */
    public void tela_detalhes_dado_alarme(Bundle parametros){
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        Fragment tela_atual = new TelaDetalheAlarme();
        tela_atual.setArguments(parametros);
        fragmentManager.beginTransaction().replace(R.id.content_fragment, tela_atual ).addToBackStack("tag").commit();
    }

}
