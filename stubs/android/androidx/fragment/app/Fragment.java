/*
 * Stand-in for androidx.fragment's Fragment, which no registry reachable here serves. The
 * framework's fragment does the lifecycle work; the host adds it through getFragmentManager().
 */
package androidx.fragment.app;

/**
 * The androidx Fragment does not subclass android.app.Fragment; this one does.
 */
public class Fragment extends android.app.Fragment {
}
