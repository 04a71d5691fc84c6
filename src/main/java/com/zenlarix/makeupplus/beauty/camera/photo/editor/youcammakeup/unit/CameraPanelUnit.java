package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * The camera's bottom panel: the container view found by id, given the height of the dimension
 * resource, and its one-on-one consultation entry (the link cameraPanelLink, where the layout holds
 * one), which is what is shown and hidden; the container keeps the camera's makeup panels. A tap
 * on the panel runs the icon action, a tap on its link the link action.
 */
public final class CameraPanelUnit {
    private final View panel;
    private final View entry;
    private final Runnable onIconClick;
    private final Runnable onLinkClick;

    private CameraPanelUnit(Builder builder) {
        panel = builder.activity.findViewById(builder.containerId);
        onIconClick = builder.onIconClick;
        onLinkClick = builder.onLinkClick;
        entry = panel != null ? panel.findViewById(R.id.cameraPanelLink) : null;
        if (panel == null) {
            return;
        }
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (lp != null) {
            lp.height = builder.activity.getResources().getDimensionPixelSize(builder.heightRes);
            panel.setLayoutParams(lp);
        }
        if (onIconClick != null) {
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIconClick.run();
                }
            });
        }
        if (entry != null && onLinkClick != null) {
            entry.setOnClickListener(v -> onLinkClick.run());
        }
    }

    /** True when the entry is visible; false without one. */
    public boolean isShowing() {
        return entry != null && entry.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (entry != null) {
            entry.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (entry != null) {
            entry.setVisibility(View.GONE);
        }
    }

    public static final class Builder {
        private final Activity activity;
        private final int heightRes;
        private final int containerId;
        private Runnable onIconClick;
        private Runnable onLinkClick;

        public Builder(Activity activity, int heightRes, int containerId) {
            this.activity = activity;
            this.heightRes = heightRes;
            this.containerId = containerId;
        }

        public Builder setOnIconClick(Runnable onIconClick) {
            this.onIconClick = onIconClick;
            return this;
        }

        public Builder setOnLinkClick(Runnable onLinkClick) {
            this.onLinkClick = onLinkClick;
            return this;
        }

        public CameraPanelUnit build() {
            return new CameraPanelUnit(this);
        }
    }
}
