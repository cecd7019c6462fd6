// Stand-in for the consent SDK's debug settings (a_2) and their builder (a_3); the stand-in has no
// geography or test devices to apply them to.
package b.a.a.b;

import android.content.Context;

public class a_2 {
    public static class a_3 {
        public a_3(Context context) {
        }

        /** Debug geography. */
        public a_3 c(int geography) {
            return this;
        }

        /** Adds a test device id. */
        public a_3 a(String deviceId) {
            return this;
        }

        public a_2 b() {
            return new a_2();
        }
    }
}
