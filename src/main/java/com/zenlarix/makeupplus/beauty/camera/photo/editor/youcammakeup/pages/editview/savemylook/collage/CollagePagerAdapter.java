package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The pages of the collage share screen: one page per collage template, showing the photo before
 * the makeup and the photo after it (the engine holds them under {@link #BEFORE_IMAGE_ID} and
 * {@link #AFTER_IMAGE_ID}) laid side by side. A template for one photo shows the after photo only.
 * Each collage is composed in the background, written to a JPEG file in the cache folder and then
 * added as a page; {@link #release()} frees the bitmaps and deletes the files.
 */
public class CollagePagerAdapter extends PagerAdapter {

    private static final String TAG = "CollagePagerAdapter";

    /**
     * The engine's image ids of the photo before the makeup and of the made-up photo.
     */
    private static final long BEFORE_IMAGE_ID = -10L;
    private static final long AFTER_IMAGE_ID = -11L;

    /**
     * The longer side of a collage is kept within this many pixels.
     */
    private static final int MAX_SIDE = 2048;
    private static final int JPEG_QUALITY = 95;

    /**
     * Where new pages go: before the current ones or after them.
     */
    public enum AddDirection {
        Front,
        Back
    }

    /**
     * Told on the main thread each time a page is added.
     */
    public interface PageAddedListener {
        void onPageAdded(AddDirection direction);
    }

    /**
     * Told on the main thread when all the templates of an {@link #addPages} call are done.
     */
    public interface OnFinishListener {
        void onFinish();
    }

    private static final class Page {
        final CollageTemplate template;
        final Bitmap bitmap;
        final File file;
        ImageView view;

        Page(CollageTemplate template, Bitmap bitmap, File file) {
            this.template = template;
            this.bitmap = bitmap;
            this.file = file;
        }
    }

    private final File folder;
    private final List<Page> pages = new ArrayList<>();
    /**
     * Pages made in the background that are not yet added; guarded by itself, as is {@link #released}.
     */
    private final List<Page> pending = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private PageAddedListener pageAddedListener;
    private OnFinishListener onFinishListener;
    private boolean released;

    public CollagePagerAdapter(Context context) {
        folder = new File(context.getCacheDir(), "collage_pages");
    }

    public void setPageAddedListener(PageAddedListener listener) {
        pageAddedListener = listener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    /**
     * Composes a collage for each template and adds them as pages, in the order given, in front
     * of the current pages or after them. Templates without any photo to show are left out.
     */
    public void addPages(final AddDirection direction, Collection<CollageTemplate> templates) {
        if (released) {
            return;
        }
        final List<CollageTemplate> batch = new ArrayList<>(templates);
        if (direction == AddDirection.Front) {
            // Each page is put at the front, so the last template goes first.
            Collections.reverse(batch);
        }
        disposables.add(Observable.fromIterable(batch)
                .concatMapMaybe(template -> Maybe.fromCallable(() -> createPage(template)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(page -> addPage(direction, page), e -> {
                    Log.e(TAG, "addPages", e);
                    notifyFinished();
                }, this::notifyFinished));
    }

    private void addPage(AddDirection direction, Page page) {
        synchronized (pending) {
            if (!pending.remove(page)) {
                return;
            }
        }
        if (direction == AddDirection.Front) {
            pages.add(0, page);
        } else {
            pages.add(page);
        }
        notifyDataSetChanged();
        if (pageAddedListener != null) {
            pageAddedListener.onPageAdded(direction);
        }
    }

    private void notifyFinished() {
        if (!released && onFinishListener != null) {
            onFinishListener.onFinish();
        }
    }

    /**
     * The template's collage, written to a file; null when there is no photo to show or the
     * collage can't be made.
     */
    private Page createPage(CollageTemplate template) {
        final List<Bitmap> photos = new ArrayList<>();
        final List<ImageHolder> holders = new ArrayList<>();
        try {
            if (template.photoCount != 1) {
                addPhoto(BEFORE_IMAGE_ID, photos, holders);
            }
            addPhoto(AFTER_IMAGE_ID, photos, holders);
            if (photos.isEmpty()) {
                Log.d(TAG, "no photo for collage " + template.id);
                return null;
            }
            final Bitmap collage = compose(photos);
            final File file = writeJpeg(collage);
            if (file == null) {
                collage.recycle();
                return null;
            }
            final Page page = new Page(template, collage, file);
            synchronized (pending) {
                if (!released) {
                    pending.add(page);
                    return page;
                }
            }
            recycle(page);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "collage " + template.id, e);
            return null;
        } finally {
            for (ImageHolder holder : holders) {
                holder.release();
            }
        }
    }

    private static void addPhoto(long imageId, List<Bitmap> photos, List<ImageHolder> holders) {
        final ImageHolder holder = ViewEngine.getInstance().getCachedImage(imageId);
        if (holder == null) {
            return;
        }
        holders.add(holder);
        final Bitmap bitmap = holder.getBitmap();
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            photos.add(bitmap);
        }
    }

    /**
     * The photos side by side at the height of the lowest one, scaled down so the longer side of
     * the result stays within {@link #MAX_SIDE}.
     */
    private static Bitmap compose(List<Bitmap> photos) {
        int height = Integer.MAX_VALUE;
        for (Bitmap photo : photos) {
            height = Math.min(height, photo.getHeight());
        }
        float width = 0f;
        for (Bitmap photo : photos) {
            width += photo.getWidth() * (float) height / photo.getHeight();
        }
        final float scale = Math.min(1f, MAX_SIDE / Math.max(width, height));
        final int outHeight = Math.max(1, Math.round(height * scale));
        final int outWidth = Math.max(1, Math.round(width * scale));

        final Bitmap collage = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(collage);
        canvas.drawColor(Color.WHITE);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        float left = 0f;
        for (Bitmap photo : photos) {
            final float right = left + photo.getWidth() * (float) outHeight / photo.getHeight();
            canvas.drawBitmap(photo, null, new Rect(Math.round(left), 0, Math.min(outWidth, Math.round(right)), outHeight), paint);
            left = right;
        }
        return collage;
    }

    private File writeJpeg(Bitmap collage) {
        OutputStream out = null;
        File file = null;
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("can't make " + folder);
            }
            file = File.createTempFile("collage_", ".jpg", folder);
            out = new FileOutputStream(file);
            if (!collage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("can't encode " + file);
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "writeJpeg", e);
            if (file != null && !file.delete()) {
                Log.d(TAG, "can't delete " + file);
            }
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "writeJpeg close", e);
                }
            }
        }
    }

    /**
     * The template of the page; null when there is no such page.
     */
    public CollageTemplate getItem(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position).template : null;
    }

    /**
     * The collage of the page; null when there is no such page.
     */
    public Bitmap getBitmap(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position).bitmap : null;
    }

    /**
     * The path of the page's collage file; null when there is no such page.
     */
    public String getImagePath(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position).file.getPath() : null;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Page page = pages.get(position);
        final ImageView view = new ImageView(container.getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(page.bitmap);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.view = view;
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Page page = (Page) object;
        if (page.view != null) {
            container.removeView(page.view);
            page.view.setImageDrawable(null);
            page.view = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Page) object).view == view;
    }

    @Override
    public int getItemPosition(Object object) {
        final int index = pages.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    /**
     * Stops the collages still being made, drops the pages, frees their bitmaps and deletes their
     * files. The adapter adds no pages afterwards.
     */
    public void release() {
        final List<Page> queued;
        synchronized (pending) {
            released = true;
            queued = new ArrayList<>(pending);
            pending.clear();
        }
        disposables.dispose();
        for (Page page : queued) {
            recycle(page);
        }
        final List<Page> old = new ArrayList<>(pages);
        pages.clear();
        notifyDataSetChanged();
        for (Page page : old) {
            if (page.view != null) {
                page.view.setImageDrawable(null);
                page.view = null;
            }
            recycle(page);
        }
        pageAddedListener = null;
        onFinishListener = null;
    }

    private static void recycle(Page page) {
        page.bitmap.recycle();
        if (!page.file.delete()) {
            Log.d(TAG, "can't delete " + page.file);
        }
    }
}
