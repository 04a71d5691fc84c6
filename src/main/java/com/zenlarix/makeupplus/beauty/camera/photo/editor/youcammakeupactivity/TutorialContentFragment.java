/*
 * Builds the opening tutorial's pages in code. A Tutorial describes one page, and TutorialAdapter
 * keeps the pages in order and makes one TutorialContentFragment per position, handing each
 * description over as a Bundle of arguments. onCreateView reads those arguments back. It lays out
 * a background image or colour with centred title and description texts, or returns an empty frame
 * for the web page. Arguments are the only link between adapter and fragment, so a new Tutorial
 * option needs a key here, a put in toArguments and a read in onCreateView.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the opening tutorial: a background (an image, or a plain colour), a title and an
 * optional description. The web page is an empty, see-through page behind which the activity's
 * web store shows.
 */
public class TutorialContentFragment extends Fragment {

    /**
     * Keys shared by toArguments and onCreateView; renaming one side alone makes the fragment read
     * the default value instead.
     */
    private static final String ARG_BACKGROUND = "background";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_TITLE = "title";
    private static final String ARG_COLOR_BACKGROUND = "colorBackground";
    private static final String ARG_IMAGE_VISIBLE = "imageVisible";
    private static final String ARG_TEXT_COLOR = "textColor";
    private static final String ARG_WEB_PAGE = "webPage";

    /**
     * What one page shows. Resource ids: the background is a drawable, or a colour after
     * useColorBackground; a null or empty description shows none.
     */
    public static class Tutorial {
        final int backgroundRes;
        /**
         * Boxed so callers can pass null; toArguments writes that as id 0, which onCreateView
         * skips.
         */
        final Integer descriptionRes;
        final int titleRes;
        boolean colorBackground;
        /**
         * Starts true, matching the true default onCreateView uses when the key is absent.
         */
        boolean imageVisible = true;
        /**
         * 0 means no colour was set, so the TextViews keep their default text colour.
         */
        int textColorRes;
        /**
         * Has no setter; only addWebPage turns it on, and then onCreateView returns an empty
         * frame.
         */
        boolean webPage;

        public Tutorial(int backgroundRes, Integer descriptionRes, int titleRes) {
            this.backgroundRes = backgroundRes;
            this.descriptionRes = descriptionRes;
            this.titleRes = titleRes;
        }

        /** The background id is a colour that fills the page. */
        public Tutorial useColorBackground() {
            colorBackground = true;
            return this;
        }

        public Tutorial setImageVisible(boolean visible) {
            imageVisible = visible;
            return this;
        }

        /** A colour resource for the title and the description. */
        public Tutorial setTextColor(int colorRes) {
            textColorRes = colorRes;
            return this;
        }

        Bundle toArguments() {
            Bundle args = new Bundle();
            args.putInt(ARG_BACKGROUND, backgroundRes);
            // A Bundle int cannot be null, so a missing description travels as 0.
            args.putInt(ARG_DESCRIPTION, descriptionRes != null ? descriptionRes : 0);
            args.putInt(ARG_TITLE, titleRes);
            args.putBoolean(ARG_COLOR_BACKGROUND, colorBackground);
            args.putBoolean(ARG_IMAGE_VISIBLE, imageVisible);
            args.putInt(ARG_TEXT_COLOR, textColorRes);
            args.putBoolean(ARG_WEB_PAGE, webPage);
            return args;
        }
    }

    /**
     * The pages of the tutorial pager, in the order they were added.
     */
    public static class TutorialAdapter extends FragmentPagerAdapter {
        private final List<Tutorial> tutorials = new ArrayList<>();
        /**
         * Null until attachPager, so addOnPageChangeListener must be called after it.
         */
        private ViewPager pager;

        public TutorialAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /** The pager that shows these pages; page change listeners are added to it. */
        public void attachPager(ViewPager pager) {
            this.pager = pager;
        }

        public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
            pager.addOnPageChangeListener(listener);
        }

        public void addTutorial(Tutorial tutorial) {
            tutorials.add(tutorial);
            // Tells the pager the count changed, so a page added after the adapter is set still
            // shows up.
            notifyDataSetChanged();
        }

        /** Appends the see-through last page that uncovers the web store. */
        public void addWebPage() {
            // Background and title ids are 0 and there is no description, so nothing would be
            // drawn anyway; the webPage flag makes onCreateView skip building the views entirely.
            Tutorial webPage = new Tutorial(0, null, 0).setImageVisible(false);
            webPage.webPage = true;
            addTutorial(webPage);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for
            // the position, so a page's arguments are fixed when it is first created.
            TutorialContentFragment fragment = new TutorialContentFragment();
            fragment.setArguments(tutorials.get(position).toArguments());
            return fragment;
        }

        @Override
        public int getCount() {
            return tutorials.size();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Without arguments an empty Bundle is read, giving an ordinary page with no background, a
        // visible empty image and no texts.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        FrameLayout root = new FrameLayout(context);
        // The see-through page is an empty frame with no background, so whatever lies behind the
        // pager shows.
        if (args.getBoolean(ARG_WEB_PAGE)) {
            return root;
        }

        int backgroundRes = args.getInt(ARG_BACKGROUND);
        ImageView background = new ImageView(context);
        background.setId(R.id.opening_tutorial_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With a colour background the id colours the root and the image view stays empty; it is
        // still added, with its id and visibility flag.
        if (args.getBoolean(ARG_COLOR_BACKGROUND)) {
            root.setBackgroundColor(ContextCompat.getColor(context, backgroundRes));
        } else if (backgroundRes != 0) {
            background.setImageResource(backgroundRes);
        }
        // The true default matches Tutorial.imageVisible for bundles without the key.
        background.setVisibility(args.getBoolean(ARG_IMAGE_VISIBLE, true) ? View.VISIBLE : View.GONE);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        int textColorRes = args.getInt(ARG_TEXT_COLOR);
        int titleRes = args.getInt(ARG_TITLE);
        if (titleRes != 0) {
            texts.addView(createText(context, titleRes, textColorRes, 22));
        }
        int descriptionRes = args.getInt(ARG_DESCRIPTION);
        // A zero id and a string resource whose text is empty both give no description view; for
        // example, an id pointing at "" is skipped.
        if (descriptionRes != 0 && context.getText(descriptionRes).length() > 0) {
            texts.addView(createText(context, descriptionRes, textColorRes, 14));
        }
        // Full width with Gravity.CENTER centres the text column over the full-size background.
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(texts, textParams);
        return root;
    }

    /**
     * The title is created at 22sp and the description at 14sp; colorRes 0 leaves the default
     * colour.
     */
    private static TextView createText(Context context, int textRes, int colorRes, float sizeSp) {
        TextView text = new TextView(context);
        text.setText(textRes);
        text.setTextSize(sizeSp);
        text.setGravity(Gravity.CENTER);
        if (colorRes != 0) {
            text.setTextColor(ContextCompat.getColor(context, colorRes));
        }
        return text;
    }
}
