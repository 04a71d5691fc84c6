/*
 * Wraps the switchBtn view inside a given layout, flipping its activated state on each click and
 * letting subclasses react through onToggled.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

public abstract class ToggleSwitch {
    private View switchView;

    public ToggleSwitch(View view) {
        switchView = view.findViewById(R.id.switchBtn);

        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // onToggled runs before the view flips, so it receives the new state while
                // isActivated() still reports the old one.
                onToggled(!v.isActivated());
                switchView.setActivated(!v.isActivated());
            }
        });
    }

    public void setSwitchClickable(boolean clickable) {
        switchView.setClickable(clickable);
    }

    /**
     * Sets the state directly without calling onToggled.
     */
    public void setSwitchActivated(boolean activated) {
        switchView.setActivated(activated);
    }

    protected void onToggled(boolean isOn) {

    }
}
