/* Stand-in for the maker's social-network library: a "sign up" prompt. Sign-up needs the
 * sign-in service, so the prompt stays hidden. */
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PromoteRegisterView extends LinearLayout {
    public PromoteRegisterView(Context context) {
        super(context);
    }

    public PromoteRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Activity activity, String title, String description) {
        setVisibility(View.GONE);
    }
}
