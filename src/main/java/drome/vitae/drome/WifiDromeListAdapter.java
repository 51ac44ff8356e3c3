/*
 * Builds each row by indexing three parallel lists with the same position. ArrayAdapter takes its
 * row count from redes, so icones and detalhes need at least as many entries or get throws
 * IndexOutOfBoundsException.
 */
package drome.vitae.drome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the nearby DROME Wi-Fi networks: icon, SSID and BSSID. Works on the caller's own lists;
 * the caller appends to them and then calls notifyDataSetChanged. getItem returns the SSID.
 */
public class WifiDromeListAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private ArrayList<String> redes;
    private ArrayList<Integer> icones;
    private ArrayList<String> detalhes;

    public WifiDromeListAdapter(Context mContext, ArrayList<String> redes, ArrayList<Integer> icones, ArrayList<String> detalhes) {
        super(mContext, R.layout.wifi_drome_row, redes);
        this.mContext = mContext;
        this.redes = redes;
        this.icones = icones;
        this.detalhes = detalhes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; inflation happens only when the list has none to
        // offer.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView attaches the row itself.
            convertView = inflater.inflate(R.layout.wifi_drome_row, parent, false);
        }

        ImageView icone_rede = (ImageView) convertView.findViewById(R.id.icone_rede_wifi);
        TextView nome_rede = (TextView) convertView.findViewById(R.id.nome_rede_wifi);
        TextView detalhes_rede = (TextView) convertView.findViewById(R.id.detalhes_rede_wifi);

        // icones holds drawable resource ids, not bitmaps.
        icone_rede.setImageResource(icones.get(position));
        nome_rede.setText(redes.get(position));
        detalhes_rede.setText(detalhes.get(position));

        return convertView;
    }
}
