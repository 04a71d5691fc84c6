/* Stand-in for the maker's social library: the screen WeChat returns to after a share or a
 * sign-in. No WeChat service can be reached here, so it closes at once. */
package com.perfectcorp.beautycircle.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WXEntryActivity extends Activity {

    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "no WeChat service");
        finish();
    }
}
