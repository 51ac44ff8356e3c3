/*
 * Builds one row for each sensor from sensor_unidade_row. Each row shows an icon text looked up
 * from the sensor's icon name, the latest reading, the grandeza field, and the date and time of
 * the last record. Every getView call reads the sensor at that position straight from the list
 * passed in, so the list's order is the display order.
 */
package drome.vitae.drome.Unidade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.Sensor;

import java.util.List;

public class SensoresUnidadeListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Sensor> listSensores;
    private AndroidSystemUtil androidSystemUtil;

    /**
     * The list is held by reference, so edits to it appear after the host calls
     * notifyDataSetChanged.
     */
    public SensoresUnidadeListAdapter(Context mContext, List<Sensor> listSensores) {
        this.listSensores = listSensores;
        this.mContext = mContext;
        androidSystemUtil = new AndroidSystemUtil();
    }

    @Override
    public int getCount() {
        return listSensores.size();
    }

    @Override
    public Object getItem(int position) {
        return listSensores.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and so shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.sensor_unidade_row, parent, false);

        TextAwesome icone_sensor = (TextAwesome) rowView.findViewById(R.id.icone_sensor_unidade);
        // The icon text is whatever androidSystemUtil.getStringResourceByName returns for the
        // sensor's stored icon name; the TextAwesome view then draws that text.
        String icone = this.androidSystemUtil.getStringResourceByName(this.mContext, this.listSensores.get(position).getIcone_sensor());
        icone_sensor.setText(icone);

        TextView valorSensor = (TextView) rowView.findViewById(R.id.valor_sensor_unidade);
        valorSensor.setText(this.listSensores.get(position).getUltimo_dado_sensor());

        TextView grandeza_sensor = (TextView) rowView.findViewById(R.id.grandeza_sensor_unidade);
        grandeza_sensor.setText(this.listSensores.get(position).getGrandeza_sensor());

        // The date and time are shown exactly as the sensor's string holds them, with no
        // formatting here.
        TextView data_hora_ultimo_registro = (TextView) rowView.findViewById(R.id.data_hora_ultimo_registro);
        data_hora_ultimo_registro.setText(this.listSensores.get(position).getData_hora_ultimo_registro());

        return rowView;
    }

}
