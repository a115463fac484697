package oracle.adfmf.util;

import android.view.ViewGroup;

/**
 * Margins given as start and end, so that they follow the layout direction.
 */
public class DirectionUtil {
    public static void setMargins(ViewGroup.MarginLayoutParams params, int start, int end) {
        params.setMarginStart(start);
        params.setMarginEnd(end);
    }
}
