/*
 * Holds one unit's id, name, client, system, alarm count, color and its lists of equipment and
 * sensors, with no behavior beyond getters and setters.
 */
package drome.vitae.drome.Unidade;

import drome.vitae.drome.Equipamentos.Equipamento;
import drome.vitae.drome.Sensores.Sensor;

import java.util.ArrayList;

public class Unidade {

    /**
     * All scalar values, the id and the alarm count included, are kept as strings; nothing here
     * converts or checks them.
     */
    private String id_unidade;
    private String nome_unidade;
    private String cliente_unidade;
    private String sistema_unidade;
    private String alarmes_unidade;
    private String cor;
    /**
     * Both list setters store the given list itself, so changes through the caller's reference or
     * a getter's result show up in both places.
     */
    private ArrayList<Equipamento> equipamentos_unidade;
    private ArrayList<Sensor> sensores_unidade;

    public String getId_unidade() {
        return id_unidade;
    }

    public void setId_unidade(String id_unidade) {
        this.id_unidade = id_unidade;
    }

    public String getNome_unidade() {
        return nome_unidade;
    }

    public void setNome_unidade(String nome_unidade) {
        this.nome_unidade = nome_unidade;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public String getCor(){
        return cor;
    }
    public String getCliente_unidade() {
        return cliente_unidade;
    }

    public void setCliente_unidade(String cliente_unidade) {
        this.cliente_unidade = cliente_unidade;
    }

    public String getSistema_unidade() {
        return sistema_unidade;
    }

    public void setSistema_unidade(String sistema_unidade) {
        this.sistema_unidade = sistema_unidade;
    }

    public String getAlarmes_unidade() {
        return alarmes_unidade;
    }

    public void setAlarmes_unidade(String alarmes_unidade) {
        this.alarmes_unidade = alarmes_unidade;
    }

    public ArrayList<Equipamento> getEquipamentos_unidade() {
        return equipamentos_unidade;
    }

    public void setEquipamentos_unidade(ArrayList<Equipamento> equipamentos_unidade) {
        this.equipamentos_unidade = equipamentos_unidade;
    }

    public ArrayList<Sensor> getSensores_unidade() {
        return sensores_unidade;
    }

    public void setSensores_unidade(ArrayList<Sensor> sensores_unidade) {
        this.sensores_unidade = sensores_unidade;
    }
}
