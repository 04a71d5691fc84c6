/* Stand-in for the maker's UI widget library: RecyclerSnapHelper, makes a RecyclerView settle with an item centered. */
package w.utility;

import android.support.v7.widget.LinearSnapHelper;

/**
 * The support library's {@link LinearSnapHelper}: after a scroll or fling the item nearest the
 * center is moved to the center. Attach with {@code attachToRecyclerView}, detach with null.
 */
public class RecyclerSnapHelper extends LinearSnapHelper {
}
