package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * The camera's bottom panel: the container view found by id, given the height of the dimension
 * resource, shown and hidden as a whole. A tap on the panel runs the icon action, a tap on its
 * link (cameraPanelLink) the link action.
 */
public final class CameraPanelUnit {
    private final View panel;
    private final Runnable onIconClick;
    private final Runnable onLinkClick;

    private CameraPanelUnit(Builder builder) {
        panel = builder.activity.findViewById(builder.containerId);
        onIconClick = builder.onIconClick;
        onLinkClick = builder.onLinkClick;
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
        View link = panel.findViewById(R.id.cameraPanelLink);
        if (link != null && onLinkClick != null) {
            link.setOnClickListener(v -> onLinkClick.run());
        }
    }

    /** True when the panel view is visible; false without a panel view. */
    public boolean isShowing() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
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
