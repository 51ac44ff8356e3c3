/*
 * Holds one stored reading of a sensor as plain strings. DadosSensorListAdapter, in the same
 * package, reads the fields directly, which works because they are package-private.
 */
package drome.vitae.drome.Sensores;

public class DadosSensor {

     String id_dado_sensor;
     String id_sensor;
     String nome_sensor;
     String unidade_sensor;
     String grandeza_sensor;
     String valor;
     String data_hora;
     String timestamp_insert;

    public DadosSensor() {}

    public DadosSensor(String id_dado_sensor, String id_sensor, String nome_sensor, String unidade_sensor, String grandeza_sensor, String valor, String data_hora, String timestamp_insert) {
        this.id_dado_sensor = id_dado_sensor;
        this.id_sensor = id_sensor;
        this.nome_sensor = nome_sensor;
        this.unidade_sensor = unidade_sensor;
        this.grandeza_sensor = grandeza_sensor;
        this.valor = valor;
        this.data_hora = data_hora;
        this.timestamp_insert = timestamp_insert;
    }

    public String get_dado_sensor_id() {
        return id_dado_sensor;
    }


    @Override
    public String toString() {
        // The text form is the grandeza_sensor value alone, so printing a reading shows that field
        // and not its value or time.
        return this.grandeza_sensor;
    }


}
