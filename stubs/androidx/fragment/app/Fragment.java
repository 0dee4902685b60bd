/* Stand-in for androidx.fragment's Fragment: a platform fragment, with the fragment manager the app calls. */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {

    public FragmentManager getParentFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
