/*
 * Plain string holder for one alarm row, filled by the alarm list screen from the server reply and
 * read by the list adapter to draw and filter a row.
 */
package drome.vitae.drome.Alarmes;

public class Alarme {

    private String id;
    private String nome_alarme;
    private String data_hora_alarme;
    private String detalhes_alarme;
    /**
     * Built by the list screen as system and unit, plus the equipment when the reply names one;
     * the search filter matches against it along with the name.
     */
    private String localidade_alarme;
    /**
     * Event text; the adapter treats the value "found" as an active alarm and any other value as
     * normal.
     */
    private String eventos_alarme;
    /**
     * Seen flag kept as text; for a "found" alarm the adapter shows an orange icon when it is "1"
     * and a red one otherwise.
     */
    private String visualizado_alarmes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome_alarme() {
        return nome_alarme;
    }

    public void setNome_alarme(String nome_alarme) {
        this.nome_alarme = nome_alarme;
    }

    public String getData_hora_alarme() {
        return data_hora_alarme;
    }

    public void setData_hora_alarme(String data_hora_alarme) {
        this.data_hora_alarme = data_hora_alarme;
    }

    public String getDetalhes_alarme() {
        return detalhes_alarme;
    }

    public void setDetalhes_alarme(String detalhes_alarme) {
        this.detalhes_alarme = detalhes_alarme;
    }

    public String getLocalidade_alarme() {
        return localidade_alarme;
    }

    public void setLocalidade_alarme(String localidade_alarme) {
        this.localidade_alarme = localidade_alarme;
    }

    public String getEventos_alarme() {
        return eventos_alarme;
    }

    public void setEventos_alarme(String eventos_alarme) {
        this.eventos_alarme = eventos_alarme;
    }

    public String getVisualizado_alarmes() {
        return visualizado_alarmes;
    }

    public void setVisualizado_alarmes(String visualizado_alarmes) {
        this.visualizado_alarmes = visualizado_alarmes;
    }
}
