// Stand-in for the consent SDK's request parameters (d_2) and their builder (a_2).
package b.a.a.b;

public class d_2 {
    public static class a_2 {
        /** Sets the debug settings. */
        public a_2 b(b.a.a.b.a_2 debugSettings) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
