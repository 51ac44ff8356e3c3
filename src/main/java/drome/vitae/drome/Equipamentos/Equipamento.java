/*
 * A plain data holder for one piece of equipment: each field has a getter and setter that store or
 * return the value unchanged, with no checks or defaults. The list adapter in this package reads
 * these fields to fill a row and its unit header and to run its text filter. Several of them must
 * hold non-null, well-formed values for that to work, as noted on each field.
 */
package drome.vitae.drome.Equipamentos;

import drome.vitae.drome.Sensores.Sensor;

import java.util.ArrayList;

public class Equipamento
{	
	private String id;
	private String nome_equipamento;
	/**
	 * The adapter shows this under the porta view and its filter upper-cases it, so a null value
	 * makes filtering throw.
	 */
	private String detalhes_equipamento; //porta
	private String localidade_equipamento;
	/**
	 * The adapter calls equals on this value, so it must not be null; only "1" starts the rotating
	 * status icon.
	 */
	private String status_equipamento;
	private String flag_alarme;
	private String status_alarme;
	private String icone_grandeza;
	/**
	 * A value of 0 makes the adapter centre the title, set it to size 16 and blank the status
	 * icon; any other value keeps the layout as inflated.
	 */
	private int icones_status;
	/**
	 * The adapter passes this to Color.parseColor, so it must be a colour string such as
	 * "#FF0000"; a malformed value throws IllegalArgumentException.
	 */
	private String cor;
	/**
	 * getHeaderId unboxes this value, so null throws NullPointerException; the header also matches
	 * it against each Unidade id.
	 */
	private Long id_unidade_equipamento;
	private String unidade_equipamento;
	private int quantidade_alarme;
	private String ultimo_dado_sensor;
	/**
	 * The getter returns this same list, not a copy; the adapter loops over it for every row, so
	 * it must not be null, though null entries inside it are skipped.
	 */
	public ArrayList<Sensor> sensores;

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getNome_equipamento() {
		return nome_equipamento;
	}
	
	public void setNome_equipamento(String nome_equipamento) {
		this.nome_equipamento = nome_equipamento;
	}
	
	public void setCor(String cor){
		this.cor = cor;
	}

	public String getCor() {
		return cor;
	}
	
	public int getIcones_status() {
		return icones_status;
	}
	
	public void setIcones_status(int icones_status) {
		this.icones_status = icones_status;
	}
	
	public String getDetalhes_equipamento() {
		return detalhes_equipamento;
	}
	
	public void setDetalhes_equipamento(String detalhes_equipamento) {
		this.detalhes_equipamento = detalhes_equipamento;
	}
	
	public String getLocalidade_equipamento() {
		return localidade_equipamento;
	}
	
	public void setLocalidade_equipamento(String localidade_equipamento) {
		this.localidade_equipamento = localidade_equipamento;
	}
	
	public String getStatus_equipamento() {
		return status_equipamento;
	}
	
	public void setStatus_equipamento(String status_equipamento) {
		this.status_equipamento = status_equipamento;
	}
	
	public String getStatus_alarme() {
		return status_alarme;
	}
	
	public void setStatus_alarme(String status_alarme) {
		this.status_alarme = status_alarme;
	}
	
	public String getIcone_grandeza() {
		return icone_grandeza;
	}
	
	public void setIcone_grandeza(String icone_grandeza) {
		this.icone_grandeza = icone_grandeza;
	}
	
	public String getFlag_alarme() {
		return flag_alarme;
	}
	
	public void setFlag_alarme(String flag_alarme) {
		this.flag_alarme = flag_alarme;
	}
	
	public Long getId_unidade_equipamento() {
		return id_unidade_equipamento;
	}

	public void setId_unidade_equipamento(Long id_unidade_equipamento) {
		this.id_unidade_equipamento = id_unidade_equipamento;
	}

	public String getUnidade_equipamento() {
		return unidade_equipamento;
	}

	public void setUnidade_equipamento(String unidade_equipamento) {
		this.unidade_equipamento = unidade_equipamento;
	}

	public int getQuantidade_alarme() {
		return quantidade_alarme;
	}

	public void setQuantidade_alarme(int quantidade_alarme) {
		this.quantidade_alarme = quantidade_alarme;
	}
	
	public String getUltimo_dado_sensor() {
		return ultimo_dado_sensor;
	}

	public void setUltimo_dado_sensor(String ultimo_dado_sensor) {
		this.ultimo_dado_sensor = ultimo_dado_sensor;
	}

	public ArrayList<Sensor> getSensores() {
		return sensores;
	}

	public void setSensores(ArrayList<Sensor> sensores) {
		this.sensores = sensores;
	}
}
