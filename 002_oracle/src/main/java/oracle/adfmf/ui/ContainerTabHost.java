package oracle.adfmf.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The container's content view; it holds the feature fragments.
 */
public class ContainerTabHost extends FrameLayout {
    public ContainerTabHost(Context context) {
        super(context);
        setId(View.generateViewId());
    }

    /**
     * @return the id of the view that holds the feature fragments
     */
    public int getContainerId() {
        return getId();
    }
}
