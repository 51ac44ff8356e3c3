/*
 * Checks the full-screen chart opened by tapping the sensor detail's chart. It must open in
 * landscape with the action bar hidden, show the same data sets and limit lines as the detail
 * chart, label the x axis as the list does, and build the marker text. Back must restore the
 * detail screen, its orientation and the action bar. A second test pins the hour and day axis
 * formatters to fixed epoch values.
 */
package drome.vitae.drome.Sensores;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.json.JSONObject;

import java.time.Duration;

import drome.vitae.drome.MPAndroidChart.DataAxisValueFormatter;
import drome.vitae.drome.MPAndroidChart.HourAxisValueFormatter;
import drome.vitae.drome.MPAndroidChart.SensorMarkerView;
import drome.vitae.drome.R;
import drome.vitae.drome.TelaMain;
import drome.vitae.drome.TesteComServidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaGraficoTest extends TesteComServidor {

    @Test
    public void graficoDoSensorAbreEmPaisagemComLeiturasEventosELimites() throws Exception {
        fusoDeBrasilia();
        // a threshold with no value (a JSON null) draws no line
        servidor.dados().getJSONArray("sensores").getJSONObject(0).getJSONArray("alarmes")
                .put(new JSONObject().put("id", 99).put("nome", "Sem limite").put("valor", JSONObject.NULL));
        TelaMain tela = abrirTelaMain("ana@serraazul.example", "ana123");
        TelaDetalheSensor sensor = TelaDetalheSensorTest.abrirSensor(tela, "1");
        CombinedChart doSensor = (CombinedChart) sensor.getView().findViewById(R.id.chart_dados_sensor);
        ListView lista = (ListView) sensor.getView().findViewById(R.id.listview_dados_sensor);
        // The newest reading is taken before the tap and later compared with the chart's last
        // entry.
        DadosSensor recente = (DadosSensor) lista.getAdapter().getItem(0);

        doSensor.performClick();
        assertTrue(telaAtual(tela) instanceof TelaGrafico);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tela.getRequestedOrientation());
        assertFalse(tela.getSupportActionBar().isShowing());
        CombinedChart grafico = (CombinedChart) telaAtual(tela).getView().findViewById(R.id.chart_dados_sensor);
        assertEquals(TelaDetalheSensorTest.pontos(doSensor), TelaDetalheSensorTest.pontos(grafico));
        // Both charts show one limit line even with the null threshold added, so that threshold
        // adds none.
        assertEquals(1, doSensor.getAxisLeft().getLimitLines().size());
        assertEquals(1, grafico.getAxisLeft().getLimitLines().size());

        TelaDetalheSensorTest.confereHoras(grafico, lista);
        // The marker on the newest reading shows its value and time.
        DataSet<?> linha = grafico.getData().getDataSets().get(0);
        Entry ultima = linha.getEntryForIndex(linha.getEntryCount() - 1);
        // Same label rule as confereHoras: day/month plus a space and HH:mm.
        String hora = recente.data_hora.substring(0, 5) + recente.data_hora.substring(10, 16);
        // The list value and the last point's y agree at two decimals.
        assertEquals(recente.valor, String.format("%.2f", ultima.getY()));
        SensorMarkerView marcador = (SensorMarkerView) grafico.getMarker();
        // A null highlight is enough for refreshContent here.
        marcador.refreshContent(ultima, null);
        // The marker text uses the raw float y, not the two-decimal list value.
        assertEquals(ultima.getY() + "°C em " + hora + "h", ((TextView) marcador.findViewById(R.id.tvContent)).getText().toString());

        tela.onBackPressed();
        // Runs a second of looper work before checking the restored state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(sensor, telaAtual(tela));
        assertEquals(View.VISIBLE, sensor.getView().findViewById(R.id.tela_detalhe_sensor).getVisibility());
        // Back restores full-sensor orientation and shows the action bar again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, tela.getRequestedOrientation());
        assertTrue(tela.getSupportActionBar().isShowing());
    }

    @Test
    public void eixoDeHorasContaDaReferenciaEEixoDeDiasUsaOValorAbsoluto() {
        fusoDeBrasilia();
        long referencia = 1700000000L; // 14/11/2023 19:13:20 in Brasília
        HourAxisValueFormatter horas = new HourAxisValueFormatter(referencia);
        // The hour formatter adds x seconds to the reference: 0 gives the reference itself, and
        // 90000 s (25 h) gives one day and one hour later, 15/11 20:13.
        assertEquals("14/11 19:13", horas.getFormattedValue(0f, null));
        assertEquals("15/11 20:13", horas.getFormattedValue(90000f, null));
        DataAxisValueFormatter dias = new DataAxisValueFormatter(referencia);
        // The day formatter reads x as absolute seconds and ignores the reference: 1700086400 is
        // 1700000000 plus 86400, one day later.
        assertEquals("14/11", dias.getFormattedValue(1700000000f, null));
        assertEquals("15/11", dias.getFormattedValue(1700086400f, null));
    }
}
