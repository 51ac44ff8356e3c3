/*
 * Adapts a list of Sensor objects to setpoint rows in an Android list view. Each position maps to
 * one sensor. getView fills a newly inflated setpoint_row with that sensor's icon, last timestamp,
 * name, and value followed by its unit. The icon text is whatever AndroidSystemUtil returns for
 * the icon name stored in the sensor.
 */
package drome.vitae.drome.Equipamentos.Setpoints;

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
import drome.vitae.drome.Sensores.Sensor;

import java.util.ArrayList;

/**
 * Classe referente a lista de Equipamentos Setpoints
 */

public class SetpointListAdapter extends BaseAdapter {

    private Context  mContext;
    /**
     * Read on every getCount and getView call, so the rows reflect the caller's list as it is at
     * that moment.
     */
    ArrayList<Sensor> sensorArray;
    //utilitários do Android
    private AndroidSystemUtil androidSystemUtil;

    public SetpointListAdapter(Context c, ArrayList<Sensor> sensorArray) {
        mContext = c;
        this.sensorArray = sensorArray;
        androidSystemUtil = new AndroidSystemUtil();
    }

    public int getCount() {
        return sensorArray.size();
    }
    public Object getItem(int position) {
        return sensorArray.get(position);
    }
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false: the parent only supplies layout parameters, and the list view
        // adds the returned row itself. A new row is inflated on every call.
        row=inflater.inflate(R.layout.setpoint_row, parent, false);

        TextAwesome icone_sensor=(TextAwesome)row.findViewById(R.id.icone_sensor);
        String icon_name=sensorArray.get(position).icone_sensor;
        icone_sensor.setText(androidSystemUtil.getStringResourceByName(mContext,icon_name));
        // Sized in scale-independent pixels, so the icon follows the user's font scale.
        icone_sensor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        ((TextView) row.findViewById(R.id.data_hora)).setText(sensorArray.get(position).data_hora_ultimo_registro);
        ((TextView) row.findViewById(R.id.nome_sensor)).setText(sensorArray.get(position).nome_sensor);
        ((TextView) row.findViewById(R.id.valor_sensor)).setText(sensorArray.get(position).ultimo_dado_sensor+" "+sensorArray.get(position).unidade_sensor);

        return row;
    }

}
