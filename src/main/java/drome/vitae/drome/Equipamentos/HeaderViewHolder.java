package drome.vitae.drome.Equipamentos;

import android.widget.TextView;

/**
 * The view holder
 */
class HeaderViewHolder
{
    /**
     * Cached on the recycled header view so later calls skip findViewById.
     */
    TextView text;
}
