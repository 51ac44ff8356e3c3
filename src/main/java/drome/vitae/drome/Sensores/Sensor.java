/*
 * Describes a sensor as shown in the sensor list: its identity, unit, quantity, icon name and its
 * latest reading and time, all as strings in public fields with matching getters and setters. The
 * eight-argument constructor fills every field except cor and ultimo_evento, which stay null until
 * their setters run. SensorListAdapter reads the fields directly rather than through the
 * accessors.
 */
package drome.vitae.drome.Sensores;

public class Sensor {


    public String id_sensor;
    public String nome_sensor;
    public String unidade_sensor;
    public String grandeza_sensor;
    /**
     * Because this field name starts with a capital letter, the constructor and setSescalavel
     * assign it without this., the lower-case sescalavel being the parameter.
     */
    public String Sescalavel;
    public String icone_sensor;
    public String ultimo_dado_sensor;
    public String data_hora_ultimo_registro;
    public String cor;
    public String ultimo_evento;


    public Sensor() {
    }

    public Sensor(String id_sensor, String nome_sensor, String unidade_sensor, String grandeza_sensor, String sescalavel, String icone_sensor, String ultimo_dado_sensor, String data_hora_ultimo_registro) {
        this.id_sensor = id_sensor;
        this.nome_sensor = nome_sensor;
        this.unidade_sensor = unidade_sensor;
        this.grandeza_sensor = grandeza_sensor;
        Sescalavel = sescalavel;
        this.icone_sensor = icone_sensor;
        this.ultimo_dado_sensor = ultimo_dado_sensor;
        this.data_hora_ultimo_registro = data_hora_ultimo_registro;
    }

    /**
     * Returns the same field as getId_sensor, so either accessor gives the same id.
     */
    public String get_sensor_id() {
        return id_sensor;
    }


    @Override
    public String toString() {
        // The text form is grandeza_sensor, so anything that shows the object through toString
        // displays that field.
        return this.grandeza_sensor;
    }

    public String getId_sensor() {
        return id_sensor;
    }

    public void setId_sensor(String id_sensor) {
        this.id_sensor = id_sensor;
    }

    public String getNome_sensor() {
        return nome_sensor;
    }

    public void setNome_sensor(String nome_sensor) {
        this.nome_sensor = nome_sensor;
    }

    public String getCor() {
        return cor;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public String getUnidade_sensor() {
        return unidade_sensor;
    }

    public void setUnidade_sensor(String unidade_sensor) {
        this.unidade_sensor = unidade_sensor;
    }

    public String getGrandeza_sensor() {
        return grandeza_sensor;
    }

    public void setGrandeza_sensor(String grandeza_sensor) {
        this.grandeza_sensor = grandeza_sensor;
    }

    public String getSescalavel() {
        return Sescalavel;
    }

    public void setSescalavel(String sescalavel) {
        Sescalavel = sescalavel;
    }

    public String getIcone_sensor() {
        return icone_sensor;
    }

    public void setIcone_sensor(String icone_sensor) {
        this.icone_sensor = icone_sensor;
    }

    public String getUltimo_dado_sensor() {
        return ultimo_dado_sensor;
    }

    public void setUltimo_dado_sensor(String ultimo_dado_sensor) {
        this.ultimo_dado_sensor = ultimo_dado_sensor;
    }

    public String getData_hora_ultimo_registro() {
        return data_hora_ultimo_registro;
    }

    public void setData_hora_ultimo_registro(String data_hora_ultimo_registro) {
        this.data_hora_ultimo_registro = data_hora_ultimo_registro;
    }

    public String getUltimo_evento() {
        return ultimo_evento;
    }

    public void setUltimo_evento(String ultimo_evento) {
        this.ultimo_evento = ultimo_evento;
    }
}
