/* Stand-in for androidx.fragment's FragmentTransaction: the calls the app makes, handed on to a platform transaction. */
package androidx.fragment.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        platform.add(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        platform.remove(fragment);
        return this;
    }

    public int commit() {
        return platform.commit();
    }
}
