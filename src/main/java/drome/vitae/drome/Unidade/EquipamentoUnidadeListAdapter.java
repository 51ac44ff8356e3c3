/*
 * Builds the rows of an equipment list. Each row is inflated from equipamento_row and filled with
 * the equipment's name and details. A horizontal strip then gets one group of views for each
 * non-null sensor: a spacer, an optional icon, a second spacer and the latest reading. The status
 * icon spins without end when the status string is "1", and it is tinted with the equipment's
 * colour string. Count, item and id all come straight from the list given to the constructor,
 * which is held by reference, not copied.
 */
package drome.vitae.drome.Unidade;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.Equipamentos.Equipamento;
import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.Sensor;

import java.util.List;

public class EquipamentoUnidadeListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Equipamento> listaEquipamento;
    private List<Equipamento> orig;
    private AndroidSystemUtil androidSystemUtil;

    public float media_alarmes = 0;

    /**
     * Keeps the given list by reference, so later edits to it show once the host calls
     * notifyDataSetChanged. A null list would fail at the first getCount call.
     */
    public EquipamentoUnidadeListAdapter(Context context, List<Equipamento> items) {
        mContext = context;
        listaEquipamento = items;
        androidSystemUtil = new AndroidSystemUtil();
    }

    @Override
    public int getCount() {
        return listaEquipamento.size();
    }

    @Override
    public Object getItem(int position) {
        return listaEquipamento.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with attachToRoot false gives the row its layout params from the parent
        // without adding it; the list view adds the row itself.
        View rowView = inflater.inflate(R.layout.equipamento_row, parent, false);

        Equipamento equipamento = (Equipamento) getItem(position);


        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        txtTitle.setText(equipamento.getNome_equipamento());

        TextView porta = (TextView) rowView.findViewById(R.id.porta);
        porta.setText(equipamento.getDetalhes_equipamento());



        //Layout sensores
        LinearLayout layout_detalhes = (LinearLayout)rowView.findViewById(R.id.layout_detalhes_sensores);
        // This one WRAP_CONTENT params object is shared by every view added below, so each spacer,
        // icon and reading takes only its own size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_detalhes.setOrientation(LinearLayout.HORIZONTAL);


        // With two non-null sensors where only the first has an icon, the strip gets 7 children:
        // space(30), icon, space(5), reading, space(30), space(5), reading.
        for(int i = 0; i < equipamento.getSensores().size(); i++){
            Sensor sensor = equipamento.getSensores().get(i);

            if(sensor != null) {

                Space spaceLateral1 = new Space(this.mContext);
                // Widths here are in pixels, so the gap before each sensor group is 30 px on any
                // screen density.
                spaceLateral1.setMinimumWidth(30);
                spaceLateral1.setMinimumHeight(0);
                spaceLateral1.setLayoutParams(params);
                layout_detalhes.addView(spaceLateral1);

                // A sensor without an icon name still gets both spacers and its reading.
                if(sensor.getIcone_sensor() != null) {
                    TextAwesome icone_sensor = new TextAwesome(this.mContext);
                    String icone = androidSystemUtil.getStringResourceByName(this.mContext, sensor.getIcone_sensor());
                    icone_sensor.setText(icone);
                    icone_sensor.setTextColor(this.mContext.getResources().getColor(R.color.black));
                    // setTextSize with one argument uses scaled pixels (sp).
                    icone_sensor.setTextSize(11);
                    icone_sensor.setLayoutParams(params);
                    layout_detalhes.addView(icone_sensor);
                }

                Space spaceLateral2 = new Space(this.mContext);
                spaceLateral2.setMinimumWidth(5);
                spaceLateral2.setMinimumHeight(0);
                spaceLateral2.setLayoutParams(params);
                layout_detalhes.addView(spaceLateral2);

                TextView ultimo_dado = new TextView(this.mContext);
                ultimo_dado.setText(sensor.getUltimo_dado_sensor());
                ultimo_dado.setTextColor(this.mContext.getResources().getColor(R.color.black));
                ultimo_dado.setTextSize(10);
                ultimo_dado.setLayoutParams(params);
                layout_detalhes.addView(ultimo_dado);

            }

        }
        TextAwesome icone_status = (TextAwesome) rowView.findViewById(R.id.icone_status_equipamento);
        // The status must be non-null; any value other than "1" leaves the icon still.
        if(equipamento.getStatus_equipamento().equals("1")) {


            // Rotates from 0 to 350 degrees about the view's centre (0.5f of its width and
            // height). With the linear interpolator and the 700 ms duration, that is 0.5 degrees
            // per millisecond, repeated forever.
            RotateAnimation rotate = new RotateAnimation(0, 350,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(700);
            icone_status.startAnimation(rotate);

        }
        // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for a string it cannot parse, so a bad colour string stops this
        // row from being built.
        icone_status.setTextColor(Color.parseColor(equipamento.getCor()));
        return rowView;
    }
}
