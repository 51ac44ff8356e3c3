/*
 * Checks that AndroidSystemUtil.setListViewHeightBasedOnChildren sets a list's layout height to
 * the sum of its row heights plus the dividers between the rows.
 */
package drome.vitae.drome;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AndroidSystemUtilTest {

    @Test
    public void alturaDaListaEASomaDasLinhasEDosDivisores() {
        ListView lista = new ListView(RuntimeEnvironment.getApplication());
        lista.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The resource id 0 is never inflated because getView is overridden. Each of the three
        // rows has a minimum height of 100.
        lista.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, new String[]{"a", "b", "c"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View linha = new View(getContext());
                linha.setMinimumHeight(100);
                return linha;
            }
        });

        AndroidSystemUtil.setListViewHeightBasedOnChildren(lista);

        // Three rows of 100 make 300, and three rows have two dividers between them.
        assertEquals(300 + 2 * lista.getDividerHeight(), lista.getLayoutParams().height);
    }
}
