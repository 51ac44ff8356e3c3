/*
 * Feeds a list view from a list of Sensor objects, building each row from sensor_row with an icon,
 * the sensor name, its latest value with unit and the time of its last record. It keeps a
 * reference to the caller's list, so getCount and getView read that list as it is at the time of
 * each call, and a row's id is its position.
 */
package drome.vitae.drome.Sensores;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.R;

import java.util.ArrayList;

public class SensorListAdapter extends BaseAdapter {

    private Context mContext;
    ArrayList<Sensor> sensorArray;
    private AndroidSystemUtil androidSystemUtil;


    public SensorListAdapter(Context _context, ArrayList<Sensor> _sensorArray) {
        mContext = _context;
        this.sensorArray = _sensorArray;
        androidSystemUtil = new AndroidSystemUtil();
    }


    @Override
    public int getCount() {
        return sensorArray.size();
    }

    @Override
    public Object getItem(int i) {
        return sensorArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View view, ViewGroup parent) {

        // Inflate a new row view
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the view argument is not reused; false keeps the
        // row unattached because the list adds it to parent itself.
        view = li.inflate(R.layout.sensor_row, parent, false);
        // Lookup view for data population
        TextAwesome icone_sensor = (TextAwesome) view.findViewById(R.id.icone_sensor);
        TextView data_hora = (TextView) view.findViewById(R.id.data_hora);
        TextView nome_sensor = (TextView) view.findViewById(R.id.nome_sensor);
        TextView valor_sensor = (TextView) view.findViewById(R.id.valor_sensor);
        TextView data_hora_ultimo_registro = (TextView) view.findViewById(R.id.data_hora_ultimo_registro);


        // Populate the data into the template view using the data object
        icone_sensor.setText(androidSystemUtil.getStringResourceByName(mContext, sensorArray.get(position).icone_sensor));
        icone_sensor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        // The view with id data_hora receives grandeza_sensor here, not a date.
        data_hora.setText(sensorArray.get(position).grandeza_sensor);
        nome_sensor.setText(sensorArray.get(position).nome_sensor);
        // Value and unit are joined with one space, e.g. "12" and "%" give "12 %"; a null field
        // appears as the text "null".
        valor_sensor.setText(sensorArray.get(position).ultimo_dado_sensor + " " + sensorArray.get(position).unidade_sensor);
        data_hora_ultimo_registro.setText(sensorArray.get(position).data_hora_ultimo_registro);




        // Return the completed view to render on screen
        return view;
    }


}
