/*
 * Keeps small Android helpers in one class. The static members read and write the push
 * registration token through one SharedPreferences file named after TelaMain's simple class name,
 * so storeRegistrationId and getRegistrationId always share the same store. The instance members
 * show a modal loading dialog that closes itself after a timeout, look up string resources by
 * name, format millisecond timestamps, and size a ListView to fit every row. The dialog is held in
 * an instance field, so fechaLoadingBar only works on the same instance that called
 * exibeLoadingBar.
 */
package drome.vitae.drome;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Random;

public class AndroidSystemUtil {

    public static final String TAG = "Script";
    public static int randInt() {
        Random rand       = new Random();
        // nextInt(50001) yields 0 to 50000 inclusive, and the added 0 leaves that range unchanged.
        // A new Random is created on every call.
        int    randomNum  = rand.nextInt((50000 - 0) + 1) + 0;
        return randomNum;
    }

    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID      = "registration_id";

    /**
     * Returns the stored token, or "" when none is stored or the stored value is only whitespace.
     */
    public static String getRegistrationId(Context context) {
        /* Getting registration id */
        String          registrationId = getGCMPreferences(context).getString(PROPERTY_REG_ID, "");

        /* Check if registration id is empty */
        if (registrationId.trim().length() == 0) {
            Log.i(TAG, "Registration no found.");
            return "";
        }

        return registrationId;
    }
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs      = getGCMPreferences(context);
        SharedPreferences.Editor editor    = prefs.edit();

        editor.putString(PROPERTY_REG_ID, regId);
        // commit writes synchronously and blocks the caller until the preferences are saved.
        editor.commit();
    }

    public static SharedPreferences getGCMPreferences(Context context) {
        // Both store and read go through this method. Changing the file name makes previously
        // stored tokens unreachable.
        return context.getSharedPreferences(TelaMain.class.getSimpleName(), Context.MODE_PRIVATE);
    }


    ProgressDialog progressDialog;

    public void exibeLoadingBar(Context context) {
        // The final false makes the dialog non-cancelable, so only fechaLoadingBar or the timeout
        // can close it.
        progressDialog = ProgressDialog.show(context, "Carregando...", "Aguarde enquanto processamos os dados...", false, false);
        // After 30000 ms the dialog is dismissed even if fechaLoadingBar is never called.
        timeOutProgressBar(30000, progressDialog, context);
    }
    public void fechaLoadingBar(Context context) {
        // Throws if exibeLoadingBar was not called earlier on this instance, because
        // progressDialog is still null.
        progressDialog.dismiss();
    }
    public void timeOutProgressBar(long tempoLimite, final Dialog progressBar, Context context) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread. The delayed dismiss is not cancelled when the dialog is
        // closed earlier.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.dismiss();
            }
        }, tempoLimite);
    }

    public String getStringResourceByName(Context context, String strIdString){
        String  packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has that name, and getString then fails
        // on that id.
        int     resId       = context.getResources().getIdentifier(strIdString, "string", packageName);

        return context.getString(resId);
    }

    public String timestamp_to_date(long timestamp_value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp_value);
        // Uses the device's default time zone and a 24-hour clock.
        return DateFormat.format("dd/MM/yyyy HH:mm:ss", calendar).toString();
    }

    /**
     * Sets the list's height to the sum of all row heights plus the dividers between them, so
     * every row is laid out at once.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int    viewWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View   view      = null;
        int    i;

        int totalHeight  = 0;
        final int count  = listAdapter.getCount();
        for (i = 0; i < count; i++) {
            // The previous row view is passed back as convertView, so an adapter that recycles
            // views measures a single reused view.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams( new ViewGroup.LayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT) );
            }

            view.measure(viewWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // For example, 3 rows of 40 px with a 2 px divider give 120 + 2 * 2 = 124. Math.max keeps
        // an empty list at 0 instead of subtracting one divider.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(count - 1, 0);
        listView.setLayoutParams(params);
    }
}
