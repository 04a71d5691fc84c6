/* Stand-in for the maker's live-stream library: events of a live show that its host screen
 * handles. */
package ycl.livecore.pages.live;

import android.os.Bundle;

public interface LiveEventListener {
    void onShowProducts(Bundle bundle);
}
