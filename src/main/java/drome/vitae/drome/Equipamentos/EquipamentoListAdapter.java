/*
 * Builds a sticky-header list of equipment: each row shows the name, the details and one icon and
 * value pair per sensor, and the rows are grouped under a header for their unit. The header looks
 * up its unit's sensors in a separate list by id. A Filter narrows the shown list by text. The
 * first time it runs it saves the full list in orig, and every later search runs against that
 * saved list, so widening a search can bring rows back.
 */
package drome.vitae.drome.Equipamentos;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import drome.vitae.drome.AndroidSystemUtil;
import drome.vitae.drome.FontAwesome.TextAwesome;
import drome.vitae.drome.R;
import drome.vitae.drome.Sensores.Sensor;
import drome.vitae.drome.Unidade.Unidade;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EquipamentoListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	private Context mContext;
	/**
	 * Holds the rows currently shown; publishResults swaps in each filter result, and getCount,
	 * getItem and the views all read from it.
	 */
	private List<Equipamento> listaEquipamento;
	private List<Unidade> listaSensoresUnidade;
	/**
	 * Stays null until the first filtering; after that it keeps the full list, so a search never
	 * runs against an already narrowed result.
	 */
	private List<Equipamento> orig;
	private AndroidSystemUtil androidSystemUtil ;
	public float media_alarmes = 0;

	

	
	public EquipamentoListAdapter(Context context, List<Equipamento> listaEquipamento,List<Unidade> listaSensoresUnidade)
	{
		mContext = context;
		this.listaEquipamento = listaEquipamento;
		this.listaSensoresUnidade = listaSensoresUnidade;
		androidSystemUtil = new AndroidSystemUtil();
	}

	/**
	 * Each call returns a new Filter, but all of them share orig. Under the Android Filter
	 * contract, performFiltering runs on a worker thread and publishResults runs on the UI thread.
	 */
	public Filter getFilter() {
		return new Filter() {
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				listaEquipamento = (ArrayList<Equipamento>) results.values; // has
																	// the
																	// filtered
																	// values
				notifyDataSetChanged(); // notifies the data with new filtered
										// values
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults(); // Holds the results
															// of a filtering
															// operation in
															// values
				ArrayList<Equipamento> FilteredArrList = new ArrayList<Equipamento>();
				
				// Set only once, so a second search such as "B" after "BO" still sees every piece
				// of equipment.
				if (orig == null) {
					orig = listaEquipamento; // saves the original data in orig
				}
				
				/********
				 *  
				 *  If constraint(CharSequence that is received) is null returns the orig(Original) values
				 *  else does the Filtering and returns FilteredArrList(Filtered)  
				 *  
				 ********/
				if (constraint != null) {
					// An empty or missing orig gives an empty result rather than an error.
					if (orig != null && orig.size() > 0) {
						for (Equipamento obj : orig) {
							// Both fields are upper-cased but the constraint is used as given:
							// "BO" matches the name "Bomba", while "bo" matches nothing with
							// letters.
							if ((obj.getNome_equipamento().toUpperCase().contains(constraint.toString())) || ((obj
											.getDetalhes_equipamento()
											.toUpperCase()
											.contains(constraint.toString())))) {
								FilteredArrList.add(obj);
							}
						}

					}
					results.values = FilteredArrList;
				} else {
					// A null constraint hands back the saved list itself, so the full list is
					// shown again.
					results.values = orig;
				}
				return results;
			}
		};
	}
	
	@Override
	public int getCount()
	{
		return listaEquipamento.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return listaEquipamento.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so it changes when filtering drops items before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A fresh row is inflated on every call, so the sensor layout starts empty and needs no
		// clearing before sensors are added.
		View vi = mInflater.inflate(R.layout.equipamento_row, parent, false);
		
		Equipamento equipamento = (Equipamento) getItem(position);
		TextView txtTitle = (TextView)vi.findViewById(R.id.txtTitle);
		txtTitle.setText(equipamento.getNome_equipamento());

		//find TextView control
		TextView txtDescription = (TextView)vi.findViewById(R.id.porta);
		txtDescription.setText(equipamento.getDetalhes_equipamento());

		//preencher o layout detalhes_sensores
		LinearLayout layout_detalhes_sensores = (LinearLayout) vi.findViewById(R.id.layout_detalhes_sensores); 

		// Cria os parâmetros que serão utilizados para
		// os componentes a serem incluídos dinamicamente na página.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_detalhes_sensores.setOrientation(LinearLayout.HORIZONTAL);
		// Counts the sensors already drawn, with nulls skipped. For two sensors the layout becomes
		// icon1, 5 gap, value1, 30 gap, icon2, 5 gap, value2.
		Integer visor = 0;

		for (Sensor sensor : equipamento.getSensores())
		{
			if(sensor == null)
				continue;
			if(visor != 0){
				Space separador = new Space(mContext);
				separador.setMinimumWidth(30);
				separador.setMinimumHeight(0);
				separador.setLayoutParams(params);
				layout_detalhes_sensores.addView(separador);

			}
			if(sensor.getIcone_sensor() != null){
				TextAwesome icone = new TextAwesome(mContext);
				icone.setText(androidSystemUtil.getStringResourceByName(mContext, sensor.getIcone_sensor()));
				icone.setTextColor(mContext.getResources().getColor(R.color.black));
				icone.setTextSize(11);
				icone.setLayoutParams(params);
				layout_detalhes_sensores.addView(icone);
			}
			// Compares against the text "null", not a null reference. Each later sensor overwrites
			// the label, so the last sensor with a date wins.
			if(!sensor.getData_hora_ultimo_registro().equals("null")) {
				TextView txt_data_hora = (TextView)vi.findViewById(R.id.txt_data_hora);
				String data_hora = "Última atualização em "+ sensor.getData_hora_ultimo_registro();
				txt_data_hora.setText(data_hora);
			}
			Space separador = new Space(mContext);
			separador.setMinimumWidth(5);
			separador.setMinimumHeight(0);
			separador.setLayoutParams(params);
			layout_detalhes_sensores.addView(separador);
			TextView valor = new TextView(mContext);
			valor.setText(sensor.getUltimo_dado_sensor());
			valor.setTextColor(mContext.getResources().getColor(R.color.black));
			valor.setTextSize(10f);
			valor.setLayoutParams(params);
			layout_detalhes_sensores.addView(valor);
			visor = visor + 1;
		}
		TextAwesome status = (TextAwesome)vi.findViewById(R.id.icone_status_equipamento); 
		// Without a status icon the title drops its RIGHT_OF rule and is centred instead.
		if(equipamento.getIcones_status() == 0){
			// sem ícone de status: centraliza o título
			RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) txtTitle.getLayoutParams();
			param1.removeRule(RelativeLayout.RIGHT_OF);
			param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			txtTitle.setLayoutParams(param1);
			txtTitle.setTextSize(16);
			status.setText("");
		}

		if(equipamento.getStatus_equipamento().equals("1")) {
			// Turns the status icon about its centre from 0 to 350 degrees every 700 ms, repeating
			// without end.
			RotateAnimation anim = new RotateAnimation(0f, 350f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        	anim.setInterpolator(new LinearInterpolator());
        	anim.setRepeatCount(Animation.INFINITE);
        	anim.setDuration(700);

		// Aplica a animação definida na view desejada
		status.startAnimation(anim);
		}
		// The colour is applied whatever the status value is.
		status.setTextColor(Color.parseColor(equipamento.getCor()));

		return vi;

	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Equipamento equipamento = (Equipamento) getItem(position);
		HeaderViewHolder holder;
		// Header views are reused through the holder in the tag, so the title view is looked up
		// only once for each inflated header.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		String headerText = equipamento.getUnidade_equipamento();
		holder.text.setText(headerText);

		LinearLayout layout_detalhes_sensores = (LinearLayout) convertView.findViewById(R.id.layout_detalhes_sensores_unidade);
		// Cria os parâmetros que serão utilizados para
		// os componentes a serem incluídos dinamicamente na página.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_detalhes_sensores.setOrientation(LinearLayout.HORIZONTAL);


		for(int i=0; i< listaSensoresUnidade.size();i++) {
			Unidade unidade = listaSensoresUnidade.get(i);
			// The unit id is boxed to Long so that equals compares values with the equipment's
			// Long.
			if (Long.valueOf(unidade.getId_unidade()).equals(equipamento.getId_unidade_equipamento())) {
				// Cleared inside each match, so the header shows only the sensors of the last unit
				// in the list with this id.
				layout_detalhes_sensores.removeAllViews(); //limpa os views
				for (Sensor sensor : unidade.getSensores_unidade())
				{
					if(sensor == null)
						continue;
					// Unlike the rows, the header puts a 30 gap before every sensor, including the
					// first.
					Space separador = new Space(mContext);
					separador.setMinimumWidth(30);
					separador.setMinimumHeight(0);
					separador.setLayoutParams(params);
					layout_detalhes_sensores.addView(separador);
					if (sensor.getIcone_sensor() != null) {
						TextAwesome icone = new TextAwesome(mContext);
						icone.setText(androidSystemUtil.getStringResourceByName(mContext, sensor.getIcone_sensor()));
						// Uses the sensor's own colour, so sensor.cor must parse just like the
						// equipment colour.
						icone.setTextColor(Color.parseColor(sensor.cor));
						icone.setTextSize(11);
						icone.setLayoutParams(params);
						layout_detalhes_sensores.addView(icone);
					}
					Space separador2 = new Space(mContext);
					separador2.setMinimumWidth(5);
					separador2.setMinimumHeight(0);
					separador2.setLayoutParams(params);
					layout_detalhes_sensores.addView(separador2);
					TextView valor = new TextView(mContext);
					valor.setText(sensor.getUltimo_dado_sensor());
					valor.setTextColor(Color.parseColor(sensor.cor));
					valor.setTextSize(10f);
					valor.setLayoutParams(params);
					valor.setTypeface(null, Typeface.BOLD);
					layout_detalhes_sensores.addView(valor);
				}
			}
		}
		return convertView;
	}

	/**
	 * Rows with the same unit id share one header; a null id throws when it is unboxed to long.
	 */
	@Override
	public long getHeaderId(int position) {
		Equipamento equipamento = (Equipamento) getItem(position);
		return equipamento.getId_unidade_equipamento();
	}
	
}
