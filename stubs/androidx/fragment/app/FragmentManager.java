/* Stand-in for androidx.fragment's FragmentManager: transactions handed on to the platform fragment manager. */
package androidx.fragment.app;

public class FragmentManager {

    private final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }
}
