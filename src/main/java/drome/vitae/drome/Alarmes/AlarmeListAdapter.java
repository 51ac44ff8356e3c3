/*
 * Feeds Alarme objects to a ListView and narrows them with a text filter. getView inflates the
 * alarme_row layout for each position and picks the icon and its color from the alarm's event and
 * seen fields. The filter keeps the first list it sees in orig and, on every later run, rebuilds
 * the shown list from orig. The caller can therefore keep adding to that original list and re-run
 * the filter to show the new rows. The adapter reads and replaces listaAlarme by reference,
 * without copying it.
 */
package drome.vitae.drome.Alarmes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import drome.vitae.drome.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmeListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * List currently shown; it starts as the caller's list and is replaced by each filter result.
     */
    private List<Alarme> listaAlarme;
    /**
     * The caller's full list, captured on the first filtering run and not reassigned after; null
     * until then.
     */
    private List<Alarme> orig;

    public AlarmeListAdapter(Context mContext, List<Alarme> listaAlarme) {
        this.mContext = mContext;
        this.listaAlarme = listaAlarme;
    }

    @Override
    public int getCount() {
        return listaAlarme.size();
    }

    @Override
    public Object getItem(int position) {
        return listaAlarme.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row id is the position in the current, possibly filtered, list.
        return position;
    }

    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                listaAlarme = (ArrayList<Alarme>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<Alarme> FilteredArrList = new ArrayList<Alarme>();

                if (orig == null) {
                    orig = listaAlarme; // saves the original data in orig
                }

                if (constraint != null) {
                    //contraint e o valor digitado
                    if (orig != null && orig.size()>0) {
                        // Matching is a substring test of the upper-cased name and locality
                        // against the typed text as it is; the search field forces capitals, so
                        // typing "sala" arrives as "SALA" and matches a locality "Sala 2". An
                        // empty text is contained in every string, so "" keeps every alarm.
                        for (Alarme g : orig) {
                            //testa o nome e a localidade do alarme, em maiusculo, contra o valor digitado
                            if (g.getNome_alarme().toUpperCase().contains(constraint.toString() ) || g.getLocalidade_alarme().toUpperCase().contains(constraint.toString() )) {
                                FilteredArrList.add(g);
                            }
                        }
                    }

                    // set the Filtered result to return
                    results.values = FilteredArrList;


                }
                return results;
            }

        };
        return filter;
    }

    //este metodo retorna a view de uma linha da lista
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call; the convertView passed in is not reused.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // define o layout que esta em alarme_row
        convertView = inflater.inflate(R.layout.alarme_row, parent, false);

        TextView tituloAlarme = (TextView) convertView.findViewById(R.id.txtTitle);
        TextView detalhesAlarme = (TextView) convertView.findViewById(R.id.porta);
        TextView dataHora = (TextView) convertView.findViewById(R.id.data_hora);
        TextView localidadeAlarme = (TextView) convertView.findViewById(R.id.localidade);

        Alarme alarme = (Alarme) getItem(position);

        //configura quais informacoes do alarme devem aparecer no layout
        tituloAlarme.setText(alarme.getNome_alarme());
        detalhesAlarme.setText(alarme.getDetalhes_alarme());
        // Shows the time text followed by the record id, so id 42 adds " (Reg: 42)".
        dataHora.setText(alarme.getData_hora_alarme() + " (Reg: "+alarme.getId()+")");
        localidadeAlarme.setText(alarme.getLocalidade_alarme());

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imgIcon);

        // Event "found" gets a warning triangle, orange once seen ("1") and red otherwise; any
        // other event gets a green check.
        if(alarme.getEventos_alarme().equals("found")){
            imageView.setImageResource(R.drawable.exclamation_triangle);
            //ta visualizado ou nao?
            if(alarme.getVisualizado_alarmes().equals("1")){
                imageView.setColorFilter(Color.rgb(255, 127, 0));
            }
            else{
                imageView.setColorFilter(mContext.getResources().getColor(R.color.red));
            }

        }
        else{
            imageView.setImageResource(R.drawable.check_square);
            imageView.setColorFilter(mContext.getResources().getColor(R.color.green));
        }


        return convertView;
    }
}
