/*
 * A mutable data holder for one calibration record: system, unit, equipment name and tag, sensor,
 * calibration date, date-time and periodicity as text, plus a CalendarDay. No field is validated,
 * and every field starts as null until its setter is called.
 */
package drome.vitae.drome;

import com.prolificinteractive.materialcalendarview.CalendarDay;

public class Calibracao {

    private String      nome_sistema;
    private String      nome_unidade;
    private String      nome_equipamento;
    private String      tag_equipamento;
    private String      nome_sensor;
    /**
     * Kept as raw text. Nothing here parses it or checks its format.
     */
    private String      data_calibracao;
    private String      data_hora;
    /**
     * Stored as text, not as a number or interval, so any arithmetic on it must parse it first.
     */
    private String      periodicidade;
    /**
     * Independent of data_calibracao. Neither setter updates the other field, so callers that need
     * both must set both.
     */
    private CalendarDay calendarDay;

    public String getNome_sistema() {
        return nome_sistema;
    }
    public void setNome_sistema(String nome_sistema) {
        this.nome_sistema = nome_sistema;
    }

    public String getNome_unidade() {
        return nome_unidade;
    }
    public void setNome_unidade(String nome_unidade) {
        this.nome_unidade = nome_unidade;
    }

    public String getNome_equipamento() {
        return nome_equipamento;
    }
    public void setNome_equipamento(String nome_equipamento) {
        this.nome_equipamento = nome_equipamento;
    }

    public String getTag_equipamento() {
        return tag_equipamento;
    }
    public void setTag_equipamento(String tag_equipamento) {
        this.tag_equipamento = tag_equipamento;
    }

    public String getNome_sensor() {
        return nome_sensor;
    }
    public void setNome_sensor(String nome_sensor) {
        this.nome_sensor = nome_sensor;
    }

    public String getData_calibracao() {
        return data_calibracao;
    }
    public void setData_calibracao(String data_calibracao) {
        this.data_calibracao = data_calibracao;
    }

    public String getData_hora() {
        return data_hora;
    }
    public void setData_hora(String data_hora) {
        this.data_hora = data_hora;
    }

    public String getPeriodicidade() {
        return periodicidade;
    }
    public void setPeriodicidade(String periodicidade) {
        this.periodicidade = periodicidade;
    }

    public CalendarDay getCalendarDay() {
        return calendarDay;
    }
    public void setCalendarDay(CalendarDay calendarDay) {
        this.calendarDay = calendarDay;
    }
}
