// Stand-in for the consent SDK's error: a() the code, b() the message.
package b.a.a.b;

public class e {
    private final int code;
    private final String message;

    e(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
