/* Stand-in for the maker's social-network library: pager of the daily horoscope cards. There is
 * no horoscope service, so it has no pages. */
package com.cyberlink.beautycircle.controller.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.Tags;

public class HoroscopePagerAdapter extends PagerAdapter {
    private boolean userScrolled;

    public interface PostClickListener {
        void onRelatedPostsClick(Tags.RelatedPosts posts);

        void onSeeMoreClick(Post post);
    }

    public void setUserScrolled(boolean scrolled) {
        userScrolled = scrolled;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
