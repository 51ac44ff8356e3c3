/*
 * Gathers sensor helpers tied to the hosting FragmentActivity: one turns a raw device count into a
 * real-world value through two linear scales, the other opens the sensor detail screen with a
 * given bundle. The activity passed in is kept and later used for its support fragment manager.
 */
package drome.vitae.drome.Sensores;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import drome.vitae.drome.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Sensores_library {

    FragmentActivity activity;

    public Sensores_library(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Maps the count buscados from the device range 0 to 2^numero_bits − 1 onto the machine range,
     * then onto the real range fundo_escala_min to fundo_escala_max, and returns it with two
     * decimals. Example: 10 bits, machine 0..10, real 0..100 and buscados 511.5 give valor_maquina
     * 5, m 10, c 0 and "50.00". getString throws JSONException for a missing key, and the format
     * follows the default locale, so the decimal separator may be a comma.
     */
    public String converte_sensor_escalavel(JSONObject escala_sensores_result, double buscados) throws JSONException {


        String ponto_inicial = escala_sensores_result.getString("fundo_escala_min");
        String ponto_final = escala_sensores_result.getString("fundo_escala_max");
        String fundo_escala_maquina_min = escala_sensores_result.getString("fundo_escala_maquina_min");
        String fundo_escala_maquina_max = escala_sensores_result.getString("fundo_escala_maquina_max");
        String numero_bits = escala_sensores_result.getString("numero_bits");


        double ponto_inicial_double = Float.parseFloat(ponto_inicial);
        double ponto_final_double = Float.parseFloat(ponto_final);
        double fundo_escala_maquina_min_double = Float.parseFloat(fundo_escala_maquina_min);
        double fundo_escala_maquina_max_double = Float.parseFloat(fundo_escala_maquina_max);

        double exponete = Integer.parseInt(numero_bits);
        // For numero_bits 10 this is 1024, so the top device count is 1023.
        int intresultado = (int) Math.pow(2, exponete);


        double dispositivo_inicial = 0;
        double dispositivo_final = intresultado - 1;

        double fundo_escala_maq_max = fundo_escala_maquina_max_double;
        double fundo_escala_maq_min = fundo_escala_maquina_min_double;

        //Converte o valor do dispositivo para a escala da maquina
        double disp_m = (fundo_escala_maq_max - fundo_escala_maq_min) / (dispositivo_final - dispositivo_inicial);
        // With dispositivo_inicial fixed at 0 this product is zero, so disp_c equals the machine
        // minimum.
        double disp_c = fundo_escala_maq_min - buscados * dispositivo_inicial;
        double valor_maquina = disp_m * buscados + disp_c;

        //Calculo valor final real
        double fundo_escala_num = ponto_final_double - ponto_inicial_double;
        double fundo_escala_den = fundo_escala_maq_max - fundo_escala_maq_min;

        double m = fundo_escala_num / fundo_escala_den;

        //Calculo do offset
        double c = ponto_inicial_double - (m * fundo_escala_maq_min);

        // The line through the two scales sends the machine minimum to fundo_escala_min and the
        // machine maximum to fundo_escala_max.
        double y = valor_maquina * m + c;


        return String.format("%.2f", y);
    }


    /**
     * @param bundle Dados do sensor
     */
    public void tela_detalhes_sensor(Bundle bundle) {

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Create a new Fragment to be placed in the activity layout
        Fragment tela_detalhes_sensor = new TelaDetalheSensor();
        tela_detalhes_sensor.setArguments(bundle);
        // Replaces whatever is in content_fragment with a new TelaDetalheSensor that receives the
        // bundle as its arguments; adding the transaction to the back stack lets Back return to
        // the previous screen.
        fragmentManager.beginTransaction().replace(R.id.content_fragment, tela_detalhes_sensor).addToBackStack("tag").commit();


    }


}
