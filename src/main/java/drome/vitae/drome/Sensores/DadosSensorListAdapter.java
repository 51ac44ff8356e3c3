/*
 * Feeds a list view from a list of DadosSensor readings, one row each built from dados_sensor_row
 * showing the reading time, the insert time and the value with its unit. The adapter keeps a
 * reference to the caller's list rather than a copy, so getCount and getView read that list as it
 * is at each call.
 */
package drome.vitae.drome.Sensores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.R;

import java.util.ArrayList;

public class DadosSensorListAdapter extends BaseAdapter {

    private Context mContext;
    ArrayList<DadosSensor> DadosSensorArray;
    private AndroidSystemUtil androidSystemUtil;


    public DadosSensorListAdapter(Context _context, ArrayList<DadosSensor> _dadosSensorArray) {
        mContext = _context;
        this.DadosSensorArray = _dadosSensorArray;
        androidSystemUtil = new AndroidSystemUtil();
    }


    @Override
    public int getCount() {
        return DadosSensorArray.size();
    }

    @Override
    public Object getItem(int i) {
        return DadosSensorArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the position itself, so an id refers to whatever reading sits at that
        // index at the time.
        return i;
    }

    public View getView(int position, View view, ViewGroup parent) {

        // Inflate a new row view
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row and does not reuse the view passed in; passing parent
        // with false lets the layout take its parameters from the parent without attaching it,
        // since the list adds the row itself.
        view = li.inflate(R.layout.dados_sensor_row, parent, false);
        // Lookup view for data population
        TextView data_hora = (TextView) view.findViewById(R.id.data_hora);
        TextView timestap_insert = (TextView) view.findViewById(R.id.timestap_insert);
        TextView valor_sensor = (TextView) view.findViewById(R.id.valor_sensor);


        // Populate the data into the template view using the data object
        data_hora.setText(DadosSensorArray.get(position).data_hora);
        timestap_insert.setText("Enviado em "  + DadosSensorArray.get(position).timestamp_insert);
        // Value and unit are joined with one space, e.g. valor "23.5" and unidade_sensor "°C" give
        // "23.5 °C"; a null field appears as the text "null".
        valor_sensor.setText(DadosSensorArray.get(position).valor + " " + DadosSensorArray.get(position).unidade_sensor);


        // Return the completed view to render on screen
        return view;
    }


}
