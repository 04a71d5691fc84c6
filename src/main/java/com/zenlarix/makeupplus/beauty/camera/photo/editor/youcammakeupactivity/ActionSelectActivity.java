/*
 * Shows a small chooser popup for a redirect URL passed in the intent, offering the photo library
 * or the camera. Both choices parse the URL. When its first path segment equals the
 * tryMakeupCollection string, they open that collection in Edit or Live mode; otherwise they open
 * the library picker or the camera, passing the intent from OldIntent along. A one-shot layout
 * listener places the popup next to the tapped item using coordinates from the URL's query. Every
 * choice, and any tap outside, closes the activity with a fade.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;

import java.util.List;

public class ActionSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionselect);

        final Intent intent = getIntent();
        final String redirectUrl = intent.getStringExtra("RedirectUrl");
        final Intent oldIntent = intent.getParcelableExtra("OldIntent");
        View photoLibraryView = findViewById(R.id.itemPhotoLibrary);
        if (photoLibraryView != null) {
            photoLibraryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Errors of any kind are only logged; the finally block closes the chooser
                    // whether or not the target opened.
                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        List<String> segments = uri.getPathSegments();
                        if (!CollectionUtils.isEmpty(segments) && getString(R.string.tryMakeupCollection).equals(segments.get(0))) {
                            ActionUrlHelper.openTryMakeupCollection(ActionSelectActivity.this, uri, "Edit", oldIntent);
                        } else {
                            // Library Picker
                            ActionUrlHelper.openLibraryPicker(ActionSelectActivity.this, uri, oldIntent);
                        }
                    } catch (Throwable e) {
                        Log.e("ActionSelectActivity", "", e);
                    } finally {
                        finishWithFade();
                    }
                }
            });
        }
        View takePhotoView = findViewById(R.id.itemTakePhoto);
        if (takePhotoView != null) {
            takePhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        List<String> segments = uri.getPathSegments();
                        if (!CollectionUtils.isEmpty(segments) && getString(R.string.tryMakeupCollection).equals(segments.get(0))) {
                            // Same path check as the library choice, but the collection opens in
                            // Live mode.
                            ActionUrlHelper.openTryMakeupCollection(ActionSelectActivity.this, uri, "Live", oldIntent);
                        } else {
                            // Camera Panel
                            ActionUrlHelper.openCamera(ActionSelectActivity.this, uri, oldIntent);
                        }
                    } catch (Throwable e) {
                        Log.e("ActionSelectActivity", "", e);
                    } finally {
                        finishWithFade();
                    }
                }
            });
        }

        final View wrapPhotoView = findViewById(R.id.item_wrap_photo);
        if (wrapPhotoView != null) {
            wrapPhotoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes the placement run once, after the first
                    // layout, when the popup's own width and height are known.
                    wrapPhotoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        // A missing parameter becomes an empty string, which parseInt rejects, so
                        // any absent or non-numeric value leads to the centered fallback below.
                        int x = Integer.parseInt(ObjectUtils.nullToEmpty(uri.getQueryParameter("_tryItPositionX")));
                        int y = Integer.parseInt(ObjectUtils.nullToEmpty(uri.getQueryParameter("_tryItPositionY")));
                        int w = Integer.parseInt(ObjectUtils.nullToEmpty(uri.getQueryParameter("_tryItWidth")));
                        int h = Integer.parseInt(ObjectUtils.nullToEmpty(uri.getQueryParameter("_tryItHeight")));
                        // Centers the popup horizontally on the item: item x 100 and width 200
                        // with popup width 120 give 100 + 100 - 60 = 140.
                        x += w / 2;
                        x -= wrapPhotoView.getWidth() / 2;
                        // Place the popup above the item; if there is no room, place it below.
                        int top = y - wrapPhotoView.getHeight() - DimensionUtils.getDimensionPixelSize(R.dimen.t2dp);
                        // E.g. item y 50 and popup height 80 give a negative top, so the popup
                        // goes below the item at y + h + 2dp with the rotated background.
                        if (top >= 0) {
                            wrapPhotoView.setX(x);
                            wrapPhotoView.setY(top);
                        } else {
                            wrapPhotoView.setBackgroundResource(R.drawable.bg_actionselect_rotate);
                            wrapPhotoView.setX(x);
                            wrapPhotoView.setY(y + h + DimensionUtils.getDimensionPixelSize(R.dimen.t2dp));
                        }
                    } catch (Exception e) {
                        // Fallback: centers the popup on the display using the default display
                        // metrics and the normal background.
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        wrapPhotoView.setBackgroundResource(R.drawable.bg_actionselect);
                        wrapPhotoView.setX((metrics.widthPixels - wrapPhotoView.getWidth()) / 2);
                        wrapPhotoView.setY((metrics.heightPixels - wrapPhotoView.getHeight()) / 2);
                    }
                }
            });
        }

        final View outsideView = findViewById(R.id.itemOutside);
        if (outsideView != null) {
            outsideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap outside the popup dismisses it without opening anything.
                    finishWithFade();
                }
            });
        }
    }

    /**
     * Finishes with no enter animation and a fast fade-out as the exit transition.
     */
    private void finishWithFade() {
        finish();
        overridePendingTransition(0, R.anim.fade_out_faster);
    }
}
