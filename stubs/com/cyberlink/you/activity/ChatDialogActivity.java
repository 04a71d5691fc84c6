/* Stand-in for the maker's chat library: the chat screen. No chat service can be reached here,
 * so it closes at once. */
package com.cyberlink.you.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ChatDialogActivity extends Activity {

    private static final String TAG = "ChatDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "no chat service; userId=" + getIntent().getLongExtra("userId", -1L));
        finish();
    }
}
