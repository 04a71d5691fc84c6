/*
 * Drives a TopBarFragment already placed in the activity's layout under fragment_topbar_panel. The
 * constructor hides the fragment and registers this object as its listener, and
 * configureDefaultTopBar or showTitledTopBar then fill in its content. Only the left button is
 * acted on, by posting the runnable given to setOnBackAction. unregisterListener undoes the
 * registration made in the constructor.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.AppContext;
import com.pf.common.utility.DimensionUtils;

public final class TopBarPresenter implements TopBarFragment.TopBarListener {
    private final FragmentActivity activity;
    private final TopBarFragment topBar;
    private Runnable onBackAction;

    public TopBarPresenter(FragmentActivity activity) {
        this.activity = activity;
        topBar = (TopBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        // True hides the fragment, so it stays hidden until configureDefaultTopBar passes false.
        setFragmentVisible(true);
        topBar.addListener(this);
    }

    /**
     * A true argument hides the fragment and false shows it. commitAllowingStateLoss lets the
     * transaction run even after the activity has saved its state, at the cost of the change
     * possibly being lost on restore.
     */
    public void setFragmentVisible(boolean gone) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null || topBar == null)
            return;

        if (gone)
            fm.beginTransaction().hide(topBar).commitAllowingStateLoss();
        else
            fm.beginTransaction().show(topBar).commitAllowingStateLoss();
    }

    public void configureDefaultTopBar() {
        topBar.setTitle(activity.getString(R.string.ycs_shopping_cart_title));
        topBar.setLeftBtn(2);
        topBar.resetButtons();
        topBar.setSearchBoxVisible(false);
        // The bar is shown only after its title and buttons are set.
        setFragmentVisible(false);
    }

    public void showTitledTopBar(String title) {
        // The title is cleared and the search box carries the text instead; disabling the box
        // keeps the text from being edited, so it acts as a read-only title.
        topBar.setTitle("");
        topBar.setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonType.DEFAULT, 0, 0);
        EditText view = (EditText) topBar.setSearchBoxVisible(true);
        topBar.setSearchText(title);
        disableEditor(view);
    }

    public void showAppNameTitle(boolean showAppName) {
        if (showAppName)
            topBar.setTitle(DimensionUtils.getString(R.string.app_name));
    }

    private void disableEditor(EditText view) {
        view.setEnabled(false);
    }

    @Override
    public void onLeftBtnClick() {
        if (onBackAction != null) {
            // Nothing happens until setOnBackAction supplies a runnable; the action is handed to
            // AppContext.post instead of being run inside the click callback.
            AppContext.post(onBackAction);
        }
    }

    @Override
    public void onSearchTextChange(final String s) {
    }

    @Override
    public void onSearchFocusChange(final View view, final boolean b) {
    }

    @Override
    public String onSearchSubmit(final String s) {
        return null;
    }

    @Override
    public void onSearchClear() {
    }

    @Override
    public void onRightBtnClick(final View v) {
    }

    @Override
    public void onRightSubBtnClick(final View v) {
    }

    @Override
    public void onTitleClick() {
    }

    public void setOnBackAction(Runnable runnable) {
        onBackAction = runnable;
    }

    public void unregisterListener() {
        topBar.removeListener(this);
    }
}
