// Stand-in for the consent SDK's entry point: a() gives the consent information, b() loads the form.
// Callbacks arrive on the main thread after the call returns.
package b.a.a.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f {
    public interface b_2 {
        void a(b.a.a.b.b_2 form);
    }

    public interface a_2 {
        void b(e error);
    }

    public static c_2 a(Context context) {
        return new c_2(context.getApplicationContext());
    }

    public static void b(Context context, b_2 success, a_2 failure) {
        new Handler(Looper.getMainLooper()).post(() -> success.a(new b.a.a.b.b_2()));
    }
}
