/*
 * Saves each refreshed push token into the preferences that AndroidSystemUtil.getRegistrationId
 * reads, replacing the earlier token.
 */
package drome.vitae.drome;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private String url      = "";
    private String parametros   = "";

    @Override
    public void onTokenRefresh() {
        AndroidSystemUtil.storeRegistrationId(this, FirebaseInstanceId.getInstance().getToken());
    }
}
