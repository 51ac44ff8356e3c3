/*
 * Plain data holder for one remote unit, read and written only through getters and setters.
 * RemotaListAdapter turns these fields into list rows, filter matches and sticky headers.
 */
package drome.vitae.drome.Remotas;

/**
 * Classe referente a o modelo de remotas
 */
public class Remota {
    private String id;
    private String nome_remota;
    /**
     * Used as a drawable resource id: RemotaListAdapter passes it to ImageView.setImageResource.
     */
    private int icon_remota;
    private String identificador_remota;
    private String ip_remota;
    private String porta_remota;
    private String localidade_remota;
    /**
     * The adapter tints the icon green only when this equals "1". It must not be null when the row
     * is drawn.
     */
    private String status_remota;
    private String modelo_remota;
    /**
     * Header id in the adapter: rows with the same value are grouped under one header that shows
     * nome_cliente_remota.
     */
    private long id_cliente_remota;
    /**
     * Shown as the header text. The adapter's filter searches it along with nome_remota, so both
     * must be non-null while filtering.
     */
    private String nome_cliente_remota;
    /**
     * The value 1 makes the row's icone_programacao view visible; any other value hides it.
     */
    private int programacao_pendente;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome_remota() {
        return nome_remota;
    }

    public void setNome_remota(String nome_remota) {
        this.nome_remota = nome_remota;
    }

    public int getIcon_remota() {
        return icon_remota;
    }

    public void setIcon_remota(int icon_remota) {
        this.icon_remota = icon_remota;
    }

    public String getIdentificador_remota() {
        return identificador_remota;
    }

    public void setIdentificador_remota(String identificador_remota) {
        this.identificador_remota = identificador_remota;
    }

    public String getIp_remota() {
        return ip_remota;
    }

    public void setIp_remota(String ip_remota) {
        this.ip_remota = ip_remota;
    }

    public String getPorta_remota() {
        return porta_remota;
    }

    public void setPorta_remota(String porta_remota) {
        this.porta_remota = porta_remota;
    }

    public String getLocalidade_remota() {
        return localidade_remota;
    }

    public void setLocalidade_remota(String localidade_remota) {
        this.localidade_remota = localidade_remota;
    }

    public String getStatus_remota() {
        return status_remota;
    }

    public void setStatus_remota(String status_remota) {
        this.status_remota = status_remota;
    }

    public String getModelo_remota() {
        return modelo_remota;
    }

    public void setModelo_remota(String modelo_remota) {
        this.modelo_remota = modelo_remota;
    }

    public long getId_cliente_remota() {
        return id_cliente_remota;
    }

    public void setId_cliente_remota(long id_cliente_remota) {
        this.id_cliente_remota = id_cliente_remota;
    }

    public String getNome_cliente_remota() {
        return nome_cliente_remota;
    }

    public void setNome_cliente_remota(String nome_cliente_remota) {
        this.nome_cliente_remota = nome_cliente_remota;
    }

    public int getProgramacao_pendente() {
        return programacao_pendente;
    }

    public void setProgramacao_pendente(int programacao_pendente) {
        this.programacao_pendente = programacao_pendente;
    }
}
