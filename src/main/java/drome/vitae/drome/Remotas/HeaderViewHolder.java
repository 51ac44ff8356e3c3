package drome.vitae.drome.Remotas;

import android.widget.TextView;

/**
 * Classe referente a o cabeçalho da lista de remotas
 */
class HeaderViewHolder {

    /**
     * Cached on the header view's tag so recycled headers skip findViewById.
     */
    TextView text;

}
