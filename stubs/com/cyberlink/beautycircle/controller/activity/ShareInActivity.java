/* Stand-in for the maker's social-network library: the "create a post" page. Posting needs the
 * community service, so the page only says it is not available. */
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;

import java.util.ArrayList;

public class ShareInActivity extends BaseActivity {

    /** What a new post is made of. */
    public static class ShareInParam {
        public String title;
        public String description;
        public String imageUri;
        public ArrayList<String> subImageUriList;
        public String postType;
        public String extLookUrl;
        public String categoryType;
        public Long contestId;
        public Integer eventId;
        public Long lookTypeId;
        public ArrayList<String> keywords;
        public boolean noResizeSubPost;
        public boolean backToLauncher;
        public boolean showCreatedPost;
        public Boolean premLook;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Posting is not available");
        setContentView(text);
    }
}
