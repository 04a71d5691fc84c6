/* Stand-in for the maker's social-network library: the community's tabbed main screen. In this
 * app the launcher hosts the tabs; this screen only names the tab pages and shows a placeholder. */
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseArcMenuActivity;

public class MainActivity extends BaseArcMenuActivity {

    /** The tab pages in bottom-bar order: Home, Search, Shop, Add, Notifications, Me. */
    public enum TabPage {
        INVALID(-1),
        DISCOVERY(0),
        SEARCH(1),
        ADD(3),
        ME(5);

        private final int index;

        TabPage(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        Object page = getIntent() != null ? getIntent().getSerializableExtra("TabPage") : null;
        text.setText("Community: " + (page != null ? page : TabPage.DISCOVERY));
        setContentView(text);
    }
}
