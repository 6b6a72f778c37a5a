// Stand-in for the Branch referral SDK's error object (obfuscated a.a.b.i), as the app calls it.
package a.a.b;

public class i {
    private final String message;

    public i(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
