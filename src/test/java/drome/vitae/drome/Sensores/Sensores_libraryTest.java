/*
 * Checks that converte_sensor_escalavel maps a raw count linearly onto a sensor's real range and
 * formats the result with two decimals.
 */
package drome.vitae.drome.Sensores;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Sensores_libraryTest {

    /**
     * Builds the scale object with the bit count, machine range and real range under the keys this
     * test passes to the conversion.
     */
    private static JSONObject escala(int bits, double maquinaMin, double maquinaMax, double min, double max) throws JSONException {
        return new JSONObject().put("numero_bits", bits)
                .put("fundo_escala_maquina_min", maquinaMin).put("fundo_escala_maquina_max", maquinaMax)
                .put("fundo_escala_min", min).put("fundo_escala_max", max);
    }

    @Test
    public void contagemBrutaVaiParaAEscalaRealDoSensor() throws JSONException {
        // A null context is enough for the conversion, as these calls show.
        Sensores_library biblioteca = new Sensores_library(null);
        JSONObject dezBits = escala(10, 4, 20, 0, 100);
        // 10 bits give counts 0..1023: 1023 must give the top of 0..100, 0 the bottom, and 511.5
        // (half of 1023) 50.00, so the 4..20 machine range leaves these points unchanged.
        assertEquals("100.00", biblioteca.converte_sensor_escalavel(dezBits, 1023));
        assertEquals("0.00", biblioteca.converte_sensor_escalavel(dezBits, 0));
        assertEquals("50.00", biblioteca.converte_sensor_escalavel(dezBits, 511.5));
        // 12 bits over a machine range from 0 and a real range below zero.
        assertEquals("50.00", biblioteca.converte_sensor_escalavel(escala(12, 0, 10, -50, 150), 2047.5));
    }
}
