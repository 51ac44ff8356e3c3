/*
 * Feeds a sticky-header list with Remota rows, grouped under client-name headers, and can narrow
 * the rows with a text filter. Counts, items and views all come from listaRemota. The filter
 * replaces that field with a new list of matches. It keeps the first list it saw in orig, so every
 * later search runs over that same full list.
 */
package drome.vitae.drome.Remotas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RemotaListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context  mContext;
    private List<Remota> listaRemota;
    /**
     * The unfiltered list, captured from listaRemota by the first filtering run and not replaced
     * afterwards.
     */
    private List<Remota> orig;

    public RemotaListAdapter(Context c,List<Remota> list) {
        mContext = c;
        this.listaRemota = list;
    }


    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Runs on the UI thread after performFiltering. The list view then redraws from
                // the new listaRemota.
                listaRemota = (ArrayList<Remota>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Runs off the UI thread.
                FilterResults results = new FilterResults();
                ArrayList<Remota> results_objects = new ArrayList<Remota>();

                if(orig == null){
                    orig = listaRemota;
                }

                // With a null constraint, results.values stays null and publishResults stores that
                // null in listaRemota.
                if (constraint != null) {
                    if (orig != null && orig.size() > 0) {
                        for (final Remota g : orig) {
                            // Names are upper-cased but the constraint is not, so the caller must
                            // pass upper-case text. "ABC" matches "xAbC", "abc" matches nothing,
                            // and an empty constraint matches every Remota.
                            if (g.getNome_remota().toUpperCase().contains(constraint.toString()) || g.getNome_cliente_remota().toUpperCase().contains(constraint.toString()))
                                results_objects.add(g);
                        }
                    }
                    results.values = results_objects;

                }
                return results;
            }

        };
        return filter;
    }

    @Override
    public int getCount() {
        return listaRemota.size();
    }

    @Override
    public Object getItem(int position) {
        return listaRemota.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change whenever the filter changes the list.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call.
        row=inflater.inflate(R.layout.remota_row, parent, false);

        Remota item = (Remota)getItem(position);

        ((TextView) row.findViewById(R.id.txtTitle)).setText(item.getNome_remota());
        ((TextView) row.findViewById(R.id.ip)).setText(item.getIp_remota());
        ((TextView) row.findViewById(R.id.porta)).setText(item.getPorta_remota());
        ((TextView) row.findViewById(R.id.identificador)).setText(item.getIdentificador_remota());
        ((TextView) row.findViewById(R.id.localidade)).setText(item.getLocalidade_remota());
        ((TextView) row.findViewById(R.id.modelo)).setText(item.getModelo_remota());

        ImageView img_icon=(ImageView) row.findViewById(R.id.imgIcon);
        img_icon.setImageResource(item.getIcon_remota()); // icone primário da Remota

        // The icon is tinted green only when the status is "1". The status must be non-null.
        if(item.getStatus_remota().equals("1")){
            img_icon.setColorFilter(mContext.getResources().getColor(R.color.green));
        }

        TextAwesome icone_programacao=(TextAwesome)row.findViewById(R.id.icone_programacao);
        if(item.getProgramacao_pendente()==1){
            icone_programacao.setVisibility(View.VISIBLE);
        }
        else{
            icone_programacao.setVisibility(View.GONE);
        }

        return row;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Remota item = (Remota)getItem(position);
        // Header views are reused. A new one is inflated only when the list offers none, and its
        // HeaderViewHolder is kept in the tag so reused views skip findViewById.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        //header text is the client name
        String headerText = item.getNome_cliente_remota();
        holder.text.setText(headerText);

        return convertView;
    }

    /**
     * Positions that return the same id are grouped under one header. getHeaderView takes that
     * header's text from the same item's client name.
     */
    @Override
    public long getHeaderId(int position) {
        //headers are grouped by client id
        return ((Remota)getItem(position)).getId_cliente_remota();
    }
}
