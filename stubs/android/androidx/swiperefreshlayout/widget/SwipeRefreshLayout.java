/*
 * Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout, which no registry reachable here
 * serves: a frame around its child. Nothing starts a refresh, so it draws no spinner.
 */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here, whereas androidx's version shows or hides the spinner.
     */
    public void setRefreshing(boolean refreshing) {
    }
}
