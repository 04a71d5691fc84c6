/* Stand-in for the maker's social-network library: the bottom tab bar, built in code as a row
 * of buttons (Home, Search, Shop, Add, Notifications, Me). */
package com.cyberlink.beautycircle.controller.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Builds one equal-width text button per Tab, in enum order, and marks the selected one bold and
 * selected; the bar starts on Add. A tap on the already selected tab does nothing, except that on
 * Add it runs the launcher task. When setup says there is no launcher, taps on every other tab are
 * ignored. Otherwise the listener, if one is set, can refuse the switch. A long press on Add runs
 * the camera task when one is set.
 */
public class BottomBarFragment extends Fragment {

    public enum Tab {
        Home,
        Search,
        Shop,
        Add,
        Notifications,
        Me
    }

    /** Asked before a tab is selected; false refuses the selection. */
    public interface TabSelectListener {
        boolean onTabSelected(Tab tab);
    }

    /** Set when the user switched tabs; the host reads and clears it. */
    public boolean tabSwitched;

    private final Map<Tab, TextView> buttons = new EnumMap<>(Tab.class);
    private TabSelectListener listener;
    private Tab selected = Tab.Add;
    private boolean launcherOnly;
    private Runnable cameraTask;
    private Runnable showLauncherTask;

    public void setTabSelectListener(TabSelectListener listener) {
        this.listener = listener;
    }

    /**
     * @param hasLauncher      whether the Add tab shows the launcher
     * @param cameraTask       run on a long press of the Add tab
     * @param showLauncherTask run when the Add tab is tapped while shown
     */
    public void setup(boolean hasLauncher, Runnable cameraTask, Runnable showLauncherTask) {
        this.launcherOnly = !hasLauncher;
        this.cameraTask = cameraTask;
        this.showLauncherTask = showLauncherTask;
    }

    public void selectTab(Tab tab, boolean fromUser) {
        if (tab != null) {
            selected = tab;
        }
        refreshTabs();
    }

    public void refreshTabs() {
        for (Map.Entry<Tab, TextView> entry : buttons.entrySet()) {
            boolean on = entry.getKey() == selected;
            entry.getValue().setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            entry.getValue().setSelected(on);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        buttons.clear();
        for (final Tab tab : Tab.values()) {
            TextView button = new TextView(inflater.getContext());
            button.setText(tab.name());
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 24, 0, 24);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(tab);
                }
            });
            if (tab == Tab.Add) {
                button.setId(R.id.bottom_bar_tab_add);
                button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (cameraTask != null) {
                            cameraTask.run();
                            return true;
                        }
                        return false;
                    }
                });
            }
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            buttons.put(tab, button);
        }
        refreshTabs();
        return bar;
    }

    private void onTabClicked(Tab tab) {
        if (tab == selected) {
            if (tab == Tab.Add && showLauncherTask != null) {
                showLauncherTask.run();
            }
            return;
        }
        if (launcherOnly && tab != Tab.Add) {
            return;
        }
        if (listener == null || listener.onTabSelected(tab)) {
            tabSwitched = true;
            selectTab(tab, true);
        }
    }
}
