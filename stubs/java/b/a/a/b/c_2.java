// Stand-in for the consent SDK's consent information: the update always succeeds, a form is always
// available, and the status (kept in shared preferences) is 2 (required) until the form has been
// shown and dismissed, then 3 (obtained).
package b.a.a.b;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class c_2 {
    static final int STATUS_UNKNOWN = 0;
    static final int STATUS_REQUIRED = 2;
    static final int STATUS_OBTAINED = 3;

    public interface b_2 {
        void a();
    }

    public interface a_2 {
        void a(e error);
    }

    private final Context context;

    c_2(Context context) {
        this.context = context;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("consent.standin", Context.MODE_PRIVATE);
    }

    /** Updates the consent information. */
    public void b(Activity activity, d_2 params, b_2 success, a_2 failure) {
        if (d() == STATUS_UNKNOWN) {
            prefs(context).edit().putInt("status", STATUS_REQUIRED).apply();
        }
        new Handler(Looper.getMainLooper()).post(success::a);
    }

    /** Whether a consent form is available. */
    public boolean a() {
        return true;
    }

    /** Whether ads may be requested. */
    public boolean c() {
        return d() == STATUS_OBTAINED;
    }

    /** The consent status. */
    public int d() {
        return prefs(context).getInt("status", STATUS_UNKNOWN);
    }
}
