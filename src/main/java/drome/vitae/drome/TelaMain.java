package drome.vitae.drome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import drome.vitae.drome.Alarmes.Alarmes_library;
import drome.vitae.drome.Equipamentos.Equipamentos_library;
import drome.vitae.drome.Remotas.Remotas_library;
import drome.vitae.drome.Remotas.TelaListagemRemotasProximas;
import drome.vitae.drome.Sensores.Sensores_library;

/**
 * Hosts every screen fragment in R.id.content_fragment and owns R.id.empty_list_item, the shared
 * "Nenhum registro encontrado" view the fragments show and hide. Starts on TelaInicio, then opens
 * the screen named by the "action"/"data_id" extras (push or QR code). Its options menu holds the
 * refresh, QR code and search actions, which the fragments handle, and the navigation items.
 */
public class TelaMain extends AppCompatActivity {

    String usuario_logado_json;
    String equipamentos_totais_usuario;
    String equipamentos_ligados_usuario;
    String alarmes_usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tela_main);

        usuario_logado_json = getIntent().getStringExtra("usuario_logado_json");
        // Os três contadores vêm juntos do login; pelo QR Code não vêm
        equipamentos_totais_usuario = getIntent().getStringExtra("equipamentos_totais_usuario");
        equipamentos_ligados_usuario = getIntent().getStringExtra("equipamentos_ligados_usuario");
        alarmes_usuario = getIntent().getStringExtra("alarmes_usuario");

        // A mensagem de lista vazia fica na activity: ao trocar de tela ela é escondida, e a tela
        // que entra a mostra de novo se não tiver registros.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                findViewById(R.id.empty_list_item).setVisibility(View.GONE);
            }
        });

        // Recriada pelo sistema, a activity já tem as telas restauradas
        if (savedInstanceState != null) {
            return;
        }

        // Sem os contadores (QR Code), click_menu faz a TelaInicio buscá-los no servidor
        Bundle parametros = parametrosComContadores();
        if (equipamentos_totais_usuario == null) {
            parametros.putString("click_menu", "1");
        }

        Fragment tela_inicio = new TelaInicio();
        tela_inicio.setArguments(parametros);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, tela_inicio).commit();

        abreTelaDaAcao(getIntent().getStringExtra("action"), getIntent().getStringExtra("data_id"));
    }

    /**
     * action: "EQUIPAMENTOS" (push, upper case) or "equipamentos"/"sensores"/"remotas" (QR code).
     */
    private void abreTelaDaAcao(String action, String data_id) {
        if (action == null) {
            return;
        }

        Bundle b = new Bundle();
        b.putString("usuario_logado_json", usuario_logado_json);

        if (action.equalsIgnoreCase("equipamentos")) {
            b.putString("id_equipamento", data_id);
            new Equipamentos_library(this).tela_detalhes_equipamento(b);
        } else if (action.equalsIgnoreCase("sensores")) {
            b.putString("id_sensor", data_id);
            new Sensores_library(this).tela_detalhes_sensor(b);
        } else if (action.equalsIgnoreCase("remotas")) {
            b.putString("id_remota", data_id);
            new Remotas_library(this).tela_detalhes_remota(b);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tela_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_inicio:
                // Aberta pelo menu: a TelaInicio busca os contadores atualizados no servidor
                Bundle parametros = parametrosComContadores();
                parametros.putString("click_menu", "1");

                Fragment tela_inicio = new TelaInicio();
                tela_inicio.setArguments(parametros);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_fragment, tela_inicio)
                        .addToBackStack("tag")
                        .commit();
                return true;

            case R.id.menu_equipamentos:
                new Equipamentos_library(this).tela_listagem_equipamentos(parametrosComContadores());
                return true;

            case R.id.menu_alarmes:
                // Sem id_equipamento nem id_unidade: alarmes do usuário
                new Alarmes_library(this).tela_listagem_alarmes(parametrosComContadores());
                return true;

            case R.id.menu_remotas:
                new Remotas_library(this).tela_listagem_remotas(parametrosUsuario());
                return true;

            case R.id.menu_remotas_proximas:
                Fragment tela_remotas_proximas = new TelaListagemRemotasProximas();
                tela_remotas_proximas.setArguments(parametrosUsuario());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_fragment, tela_remotas_proximas)
                        .addToBackStack("tag")
                        .commit();
                return true;

            default:
                // action_refresh, action_qr_code e action_search são tratados pelas telas (fragments)
                return super.onOptionsItemSelected(item);
        }
    }

    private Bundle parametrosUsuario() {
        Bundle parametros = new Bundle();
        parametros.putString("usuario_logado_json", usuario_logado_json);
        return parametros;
    }

    private Bundle parametrosComContadores() {
        Bundle parametros = parametrosUsuario();
        if (equipamentos_totais_usuario != null) {
            parametros.putString("equipamentos_totais_usuario", equipamentos_totais_usuario);
            parametros.putString("equipamentos_ligados_usuario", equipamentos_ligados_usuario);
            parametros.putString("alarmes_usuario", alarmes_usuario);
        }
        return parametros;
    }
}
