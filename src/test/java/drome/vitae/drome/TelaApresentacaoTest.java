/*
 * Checks the splash screen when no login is saved. TelaApresentacao is started as the launcher
 * starts it, and the main looper is advanced in two steps. Nothing may be started before 3000 ms,
 * and TelaLogin must be started once 3000 ms have passed.
 */
package drome.vitae.drome;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelaApresentacaoTest {

    @Test
    public void semLoginSalvoAbreTelaLoginDepoisDoSplash() {
        ActivityController<TelaApresentacao> tela =
                Robolectric.buildActivity(TelaApresentacao.class, new Intent(Intent.ACTION_MAIN)).setup();

        // 2900 ms is just short of the 3000 ms total, so any start here would mean the splash ends
        // early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(tela.get()).getNextStartedActivity());

        // These extra 100 ms bring the total to exactly 3000 ms, the point at which TelaLogin must
        // have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent proxima = shadowOf(tela.get()).getNextStartedActivity();
        assertEquals(TelaLogin.class.getName(), proxima.getComponent().getClassName());
    }
}
