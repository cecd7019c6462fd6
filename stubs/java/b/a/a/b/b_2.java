// Stand-in for the consent SDK's consent form: a plain dialog; dismissing it records consent as
// obtained (status 3) and then tells the listener.
package b.a.a.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class b_2 {
    public interface a_2 {
        void a(e error);
    }

    /** Shows the form. */
    public void a(Activity activity, a_2 dismissed) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This app shows ads. Do you agree to personalised ads?")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    c_2.prefs(activity).edit().putInt("status", c_2.STATUS_OBTAINED).apply();
                    new Handler(Looper.getMainLooper()).post(() -> dismissed.a(new e(0, "dismissed")));
                })
                .show();
    }
}
