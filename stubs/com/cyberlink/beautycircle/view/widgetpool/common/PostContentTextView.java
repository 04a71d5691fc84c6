/* Stand-in for the maker's social-network library: a text view whose links open on tap. */
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class PostContentTextView extends TextView {
    private boolean linkBcSession = true;

    public PostContentTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public PostContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Whether opened links carry the community session; there is none to carry. */
    public void setLinkBcSession(boolean link) {
        linkBcSession = link;
    }
}
