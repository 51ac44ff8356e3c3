/*
 * Holds an equipment action's display name and id; toString returns only the name, so list widgets
 * show it while code reads the id.
 */
package drome.vitae.drome.Acoes_equipamentos;

public class AcaoEquipamento {
    private String nome;
    private String id;

    public AcaoEquipamento() {

    }

    public AcaoEquipamento(String nome, String id){
        this.nome = nome;
        this.id = id;

    }

    public String get_acao_id() {
        return id;
    }

    public String toString(){
        return nome;
    }
}
