/*
 * Shows a horizontal strip of thumbnails for the images most recently added to external storage.
 * Each loadImages call cancels the earlier load and starts a PromisedTask. That task queries
 * MediaStore newest first and collects up to ten MINI_KIND thumbnails. Its callback then matches
 * the child rows of imageContainer to the result and binds each bitmap and the shared click
 * listener. The OnPrepareListener hears either that too few images exist or the total number of
 * matching rows.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import w.HorizontalScrollView;

public class GalleryHorizontalViewer extends HorizontalScrollView {
    /**
     * Row that gets one inflated item view per thumbnail; it is null only if the inflated layout
     * lacks image_container, and then results are dropped.
     */
    private LinearLayout imageContainer;
    private View.OnClickListener imageClickListener;

    /**
     * Total rows in the last MediaStore query, not the number of thumbnails; the load task writes
     * it and the callback passes it to onImageCount.
     */
    private int imageCount;
    private OnPrepareListener onPrepareListener;
    /**
     * The most recent load; loadImages cancels the previous one before starting another.
     */
    private PromisedTask<Void, Void, ArrayList<Bitmap>> loadTask;

    public GalleryHorizontalViewer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflateContainer(context);
    }

    private void inflateContainer(final Context context) {
        final LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflates with this view as root, so the layout's content is attached directly under the
        // scroll view.
        final View container = inflater.inflate(R.layout.view_gallery_container, this);
        imageContainer = container.findViewById(R.id.image_container);
    }

    public interface OnPrepareListener {
        void onImagesUnavailable();

        void onImageCount(final int imageCount);
    }

    public void setOnPrepareListener(final OnPrepareListener onPrepareListener) {
        this.onPrepareListener = onPrepareListener;
    }

    public void setOnImageClickListener(final View.OnClickListener onClickListener) {
        imageClickListener = onClickListener;
    }

    public void loadImages() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new PromisedTask<Void, Void, ArrayList<Bitmap>>() {
            @Override
            protected ArrayList<Bitmap> run(Void args) {
                final ArrayList<Bitmap> imagePaths = new ArrayList<>();
                final ContentResolver contentResolver = Globals.getAppContext().getContentResolver();
                final String[] queryColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.DATA};
                // Newest images come first, so the ten thumbnails kept are the most recently added
                // ones.
                final String orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";
                final Cursor queryCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, queryColumns, null, null, orderBy);

                if (queryCursor != null) {
                    // Recorded before the threshold check, so onImageCount reports every matching
                    // row even though at most ten thumbnails are loaded.
                    imageCount = queryCursor.getCount();
                    // With fewer than five rows nothing is loaded, the list stays empty and the
                    // callback reports the images as unavailable.
                    if (queryCursor.getCount() >= 5) {
                        while (queryCursor.moveToNext()) {
                            try {
                                final String path = queryCursor.getString(queryCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                final File file = new File(path);
                                // Rows whose DATA path has no parent directory are skipped and
                                // don't count toward the limit.
                                if (file.getParent() != null) {
                                    final long thumbId = queryCursor.getLong(queryCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                                    try {
                                        Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(Globals.getAppContext().getContentResolver(), thumbId, MediaStore.Images.Thumbnails.MINI_KIND, null);

                                        imagePaths.add(thumb);
                                    } catch (StackOverflowError s) {
                                        Log.e("GalleryHorizontalViewer", "android.media.ExifInterface stack overflow");
                                    }

                                    // Caps the strip at ten thumbnails; with 40 rows the loop
                                    // stops after the tenth thumbnail and the remaining rows are
                                    // never read.
                                    if (imagePaths.size() == 10) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // skip entries that cannot be read
                            }
                        }
                    }
                    // Per-row exceptions are caught inside the loop, so the cursor is reached and
                    // closed once the rows are read or the limit is hit.
                    queryCursor.close();
                }

                return imagePaths;
            }
        }.execute(null);

        //noinspection unchecked
        loadTask.addCallback(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object imagePaths) {
                // The result arrives as a raw Object and is cast back to the list built by run.
                showImages((ArrayList) imagePaths);
            }

            protected void showImages(final ArrayList<Bitmap> results) {
                if (imageContainer == null) {
                    return;
                }

                // Needs at least six thumbnails; five rows pass the query threshold but give at
                // most five bitmaps, so the strip stays unfilled and onImagesUnavailable fires.
                if (results == null || results.size() <= 5) {
                    if (onPrepareListener != null) {
                        onPrepareListener.onImagesUnavailable();
                    }
                    Log.d("GalleryHorizontalViewer", "Query result is less than 3 and don't show Gallery view");
                    return;
                } else if (onPrepareListener != null) {
                    // Reports the full query count, which can be larger than the number of
                    // thumbnails shown.
                    onPrepareListener.onImageCount(imageCount);
                }

                final int childSize = imageContainer.getChildCount();
                // A positive value means item views must be added and a negative one means extras
                // must go, so the child count ends equal to the number of thumbnails.
                int indexCount = results.size() - childSize;

                if (indexCount > 0) {
                    for (int i = 0; i < indexCount; i++) {
                        final LayoutInflater layoutInflater = (LayoutInflater) Objects.requireNonNull(imageContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                        final View view = layoutInflater.inflate(R.layout.view_item_gallery_image, imageContainer, false);
                        imageContainer.addView(view);
                    }
                } else if (indexCount < 0) {
                    // Removes |indexCount| children starting at index size + indexCount; 10
                    // children and 7 thumbnails give indexCount -3, which removes indices 4 to 6
                    // and leaves seven, all rebound below.
                    imageContainer.removeViews(results.size() + indexCount, Math.abs(indexCount));
                }

                // Every child is rebound, so views kept from an earlier load show the new bitmaps
                // and the current click listener.
                for (int i = 0; i < results.size(); i++) {
                    final View image = imageContainer.getChildAt(i);
                    final ImageView imageView = image.findViewById(R.id.display_image);

                    imageView.setImageBitmap(results.get(i));
                    // All thumbnails share one listener, which receives the tapped ImageView.
                    imageView.setOnClickListener(imageClickListener);
                }
            }
        });
    }
}
