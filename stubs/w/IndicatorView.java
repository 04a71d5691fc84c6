/* Stand-in for the maker's UI widget library: IndicatorView, the page-dot row under this package's name. */
package w;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same page-dot row as {@link widget.IndicatorView}, so a view found under this name can be
 * handed to code that takes the other.
 */
public class IndicatorView extends widget.IndicatorView {

    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
