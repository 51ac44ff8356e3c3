/*
 * Checks that FirebaseInstanceIDService.onTokenRefresh stores the current Firebase instance token
 * where AndroidSystemUtil.getRegistrationId reads it. Each test writes a token straight into
 * Firebase's own preferences store with tokenDoFirebase, runs the service through Robolectric with
 * atualizarToken, then reads the stored value back. Firebase is initialized before each test and
 * its static instances are cleared after it, so a token cached by one test cannot reach the next.
 */
package drome.vitae.drome;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FirebaseInstanceIDServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Firebase started as the app starts it: from the settings in the project's string resources. */
    @Before
    public void iniciaFirebase() {
        // Must run before the service asks Firebase for a token, because FirebaseApp lookups throw
        // while no default app is initialized.
        FirebaseApp.initializeApp(app);
    }

    @After
    public void paraFirebase() {
        // Both instance caches are static, so clearing them lets the next test's initializeApp
        // start from nothing.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void tokenDoFirebaseFicaOndeGetRegistrationIdLe() throws Exception {
        tokenDoFirebase("token-1");
        atualizarToken();
        assertEquals("token-1", AndroidSystemUtil.getRegistrationId(app));
    }

    @Test
    public void semTokenRegistroVazioENovoTokenSubstituiOAnterior() throws Exception {
        // With nothing in Firebase's store the stored value is the empty string, and a refresh
        // that finds no token leaves it empty.
        assertEquals("", AndroidSystemUtil.getRegistrationId(app));
        atualizarToken();
        assertEquals("", AndroidSystemUtil.getRegistrationId(app));

        tokenDoFirebase("token-1");
        atualizarToken();
        // A second token must overwrite the first, not be ignored because one is already stored.
        tokenDoFirebase("token-2");
        atualizarToken();
        assertEquals("token-2", AndroidSystemUtil.getRegistrationId(app));
    }

    private void atualizarToken() {
        // Each call builds a new service instance, so the token can only come from persisted
        // state, never from a field kept between refreshes.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();
    }

    /**
     * Puts a token in firebase-iid 21.1.0's store as it saves one from the cloud: preferences
     * com.google.android.gms.appid, key "<subtype>|T|<sender id>|<scope>" (subtype "" for the
     * default app, scope "*"), value {"token", "appVersion" (versionCode), "timestamp"}.
     */
    private void tokenDoFirebase(String token) throws Exception {
        // The versionCode comes from the package manager, so the saved entry carries the app's
        // current version as the store format described above requires.
        String versao = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        String valor = new JSONObject().put("token", token).put("appVersion", versao)
                .put("timestamp", System.currentTimeMillis()).toString();
        // commit() writes synchronously, so the entry exists before the service reads it; the key
        // starts with "|T|" because the default app's subtype is empty.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", valor).commit();
    }
}
