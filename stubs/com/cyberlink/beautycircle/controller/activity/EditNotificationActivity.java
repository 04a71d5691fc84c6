/* Stand-in for the maker's social-network library: the notification settings page. The
 * community notification switches need the community service; the page holds the switches the
 * subclass adds. */
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyberlink.beautycircle.BaseActivity;

public class EditNotificationActivity extends BaseActivity {
    /** The layout of the page; when 0 the page is built in code. */
    protected int layoutResId;
    protected boolean editEnabled = true;
    protected LinearLayout itemContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutResId != 0) {
            setContentView(layoutResId);
            int id = getResources().getIdentifier("item_notify_linearLayout", "id", getPackageName());
            View container = id != 0 ? findViewById(id) : null;
            if (container instanceof LinearLayout) {
                itemContainer = (LinearLayout) container;
            }
        }
        if (itemContainer == null) {
            ScrollView scroll = new ScrollView(this);
            itemContainer = new LinearLayout(this);
            itemContainer.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(itemContainer);
            setContentView(scroll);
        }
        addPushPreference();
    }

    /** Adds the notification switches to {@link #itemContainer}. */
    protected void addPushPreference() {
    }
}
