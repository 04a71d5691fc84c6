/*
 * A checkable swatch view that inflates a layout into itself and shows a hair-dye shade as a fill
 * color, a mask image, a gloss overlay, a Glide-loaded texture and a serial-number label. The
 * heavier two-bitmap swatch drawable is built off the main thread: startLoading wraps a loader in
 * a FutureTask, runs it on a static pool shared by all instances, and sets the result as the fill
 * view's background on the main thread. The load's Disposable is stored as a tag on the fill view,
 * so cancelLoading can find it, and in a composite that is cleared on each new load. Disposing
 * cancels the FutureTask with interruption, and the loader checks the interrupt flag between file
 * decodes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ColorImageUrls;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colors.drawable.TwoBitmapDrawable;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData.ColorValue;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import w.TintableImageView;

/**
 * Color swatch expressing a hair dye
 */

public final class LiveHairDyeSwatchView extends FrameLayout implements Checkable {

    /**
     * Created once when the class loads, so every swatch's background loads share one thread pool.
     */
    private static final Scheduler workScheduler = Schedulers.from(createExecutor());

    /**
     * Holds at most the latest load, because startLoading clears it before adding.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * These are null when the inflated layout lacks the id; most setters check for that, but
     * cancelLoading and startLoading use colorView directly.
     */
    private TextView serialNumberView;
    private TintableImageView maskView;
    private ImageView textureView;
    /**
     * Fill color.
     */
    private View colorView;
    private View glossMaskView;

    /**
     * Uses the color_select_items layout by default.
     */
    public LiveHairDyeSwatchView(@NonNull final Context context) {
        this(context, R.layout.color_select_items);
    }

    public LiveHairDyeSwatchView(@NonNull final Context context, final int layoutResourceId) {
        super(context);
        initViews(context, layoutResourceId);
    }

    private void initViews(@NonNull final Context context, final int layoutResourceId) {
        // requireNonNull turns a missing inflater service into an immediate NullPointerException.
        final LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // With this view as the root, the children attach to this FrameLayout and the returned
        // view is this view itself, so looking up glossMaskView on this is equivalent.
        final View v = inflater.inflate(layoutResourceId, this);

        maskView = v.findViewById(R.id.colorItemMask);
        colorView = v.findViewById(R.id.colorItemColor);
        serialNumberView = v.findViewById(R.id.colorItemSerialNumber);
        textureView = v.findViewById(R.id.colorItemColorTexture);
        glossMaskView = findViewById(R.id.colorGlossMask);
    }

    public void setImage(final Bitmap bitmap) {
        // Wrapping with the app-wide Resources lets the drawable scale the bitmap for the screen
        // density.
        setImage(new BitmapDrawable(Globals.getInstance().getResources(), bitmap));
    }

    private void setImage(final Drawable drawable) {
        if (maskView != null) {
            maskView.setImageDrawable(drawable);
            maskView.refreshTint();
        }
    }

    public void setColor(@Nullable final ColorValue colorValue) {
        // The label color is reset even for a null shade (to white), but the fill color keeps its
        // previous value in that case.
        setTextColorByShadeColor(colorValue);

        if (colorView != null && colorValue != null) {
            colorView.setBackgroundColor(Color.rgb(colorValue.getRed(), colorValue.getGreen(), colorValue.getBlue()));
        }
    }

    public final void setMaskBitmap(@Nullable final Bitmap maskBitmap, final int alphaMask) {
        if (maskView != null) {
            maskView.setImageBitmap(maskBitmap);
            // alphaMask is an ARGB color int, applied as a single-state tint list over the mask
            // bitmap.
            maskView.setColorFilter(ColorStateList.valueOf(alphaMask));
        }
    }

    public final void hideGloss() {
        if (glossMaskView != null) {
            glossMaskView.setVisibility(GONE);
        }
    }

    /**
     * hideGloss only hides the view and keeps this background, so each showGloss must pass the
     * bitmap again.
     */
    public final void showGloss(@NonNull final Bitmap bitmap) {
        if (glossMaskView != null) {
            glossMaskView.setBackground(new BitmapDrawable(glossMaskView.getContext().getResources(), bitmap));
            glossMaskView.setVisibility(VISIBLE);
        }
    }

    public void loadTexture(@NonNull final Context context, @Nullable final ColorValue colorValue) {
        if (textureView == null) {
            return;
        }

        // Clearing first stops a reused swatch from showing the previous texture while Glide
        // loads, or at all when colorValue is null.
        textureView.setImageBitmap(null);

        if (colorValue == null) {
            return;
        }

        Glide.with(context)
                .load(ColorImageUrls.getImagePath(colorValue.getTextureId(), colorValue.getTextureVariant()))
                .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                .into(textureView);
    }

    private void setTextColorByShadeColor(@Nullable final ColorValue colorValue) {
        if (serialNumberView == null) {
            return;
        }

        //If shadeColor is close to white, change font color.
        final int textColor;
        // Only shades with all three channels at 230 or above count as near-white: (240, 235, 250)
        // gets gray text, but (229, 255, 255) stays white because red is below the threshold.
        if (colorValue != null && colorValue.getRed() >= 230 && colorValue.getGreen() >= 230 && colorValue.getBlue() >= 230) {
            textColor = Color.rgb(138, 138, 138);
        } else {
            textColor = Color.WHITE;
        }
        serialNumberView.setTextColor(textColor);
    }

    // Implementation of Checkable

    @Override
    public void setChecked(final boolean checked) {
        // Checked state is stored as the view's selected state, so there is no separate field and
        // toggle flips the same flag.
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }

    /**
     * Copy-on-write, so anyone iterating the list returned by getMakeupColors sees a fixed
     * snapshot even if it changes meanwhile.
     */
    private final List<ColorValue> makeupColors = new CopyOnWriteArrayList<>();

    void cancelLoading() {
        // The tag is null until startLoading has run once for this view.
        final Object objectTag = colorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
        if (objectTag == null) {
            return;
        }

        ((Disposable) objectTag).dispose();
    }

    void setMakeupColors(@NonNull final Collection<ColorValue> makeupColors) {
        // Only the first non-empty collection is kept; later calls are ignored while the list
        // holds colors.
        if (this.makeupColors.isEmpty()) {
            this.makeupColors.addAll(makeupColors);
        }
    }

    @NonNull
    List<ColorValue> getMakeupColors() {
        // Returns the live list, not a copy.
        return makeupColors;
    }

    /**
     * Start loading swatch drawable in background,
     * then set it as the background of the fill color view.
     */
    void startLoading(@NonNull final List<ColorValue> colors) {
        // The FutureTask wrapper is what lets disposal cancel the work and interrupt the worker
        // thread.
        final FutureTask<Optional<TwoBitmapDrawable>> future =
                new FutureTask<>(new LiveHairDyeSwatchView.SwatchBitmapLoader(colors));

        // Absent results (empty colors or a cancelled task) are filtered out so the background is
        // left alone; disposing cancels the task, and only a finished drawable crosses to the main
        // thread.
        final Disposable disposable = io.reactivex.Observable.fromCallable((Callable<Optional<TwoBitmapDrawable>>) () -> runLoadTask(future))
                .subscribeOn(workScheduler)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .doOnDispose(() -> cancelTask(future))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<TwoBitmapDrawable>) colorView::setBackground
                        , error -> logLoadError(future, error));

        // Overwrites any earlier tag, so cancelLoading only reaches the most recent load.
        colorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disposable);
        // Earlier loads for a previous binding are stale once a new load starts.
        disposables.clear();
        disposables.add(disposable);
    }

    private static Optional<TwoBitmapDrawable> runLoadTask(@NonNull final FutureTask<Optional<TwoBitmapDrawable>> task) throws Exception {
        // The task runs synchronously on the pool thread; checking isCancelled first returns
        // absent instead of letting get throw CancellationException.
        task.run();
        if (task.isCancelled()) {
            return Optional.absent();
        }
        return task.get();
    }

    private static void cancelTask(@NonNull final FutureTask<Optional<TwoBitmapDrawable>> task) throws Exception {
        // cancel(true) interrupts the worker if the task is running, which checkInterrupted
        // detects between decodes.
        task.cancel(true);
    }

    /**
     * Failures caused by cancellation are expected and dropped; any other failure is logged.
     */
    private static void logLoadError(@NonNull final FutureTask<Optional<TwoBitmapDrawable>> future, @NonNull final Throwable error) throws Exception {
        //cancel doesn't exactly stop the execution, ignore cancel exception.
        if (!future.isCancelled()) {
            Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", error);
        }
    }

    private static Executor createExecutor() {
        // Twice the core count minus one: 4 processors give 7 threads, a single processor gives 1.
        final int poolSize = Runtime.getRuntime().availableProcessors() * 2 - 1;
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                poolSize, poolSize, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactories() {
                    @Override
                    protected String getNamePrefix() {
                        return "LiveHairDyeSkuSetDrawableExecutor#";
                    }
                });
        // The queue is unbounded, so the pool never grows past poolSize; letting core threads time
        // out after 10 idle seconds lets it shrink to zero between bursts.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static final class SwatchBitmapLoader implements Callable<Optional<TwoBitmapDrawable>> {
        @Nullable
        private final List<ColorValue> colors;

        SwatchBitmapLoader(@Nullable final List<ColorValue> colors) {
            this.colors = colors;
        }

        private static void checkInterrupted() throws InterruptedException {
            // isInterrupted reads the flag without clearing it.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Task might be canceled.");
            }
        }

        public Optional<TwoBitmapDrawable> loadSwatch() throws Exception {
            final Bitmap bitmap1;
            final Bitmap bitmap2;

            checkInterrupted();
            // A null or empty list yields absent, so startLoading leaves the background unchanged.
            if (CollectionUtils.isEmpty(colors)) {
                Log.d("LiveHairPaletteAdapter", "No color can be used.");
                return Optional.absent();
            }

            bitmap1 = BitmapFactory.decodeFile(ColorImageUrls.getImagePath(colors.get(0).getTextureId(), colors.get(0).getTextureVariant()));
            checkInterrupted();

            // Needs at least two colors: a one-element list makes get(1) throw, which reaches the
            // error handler; colors past the second are ignored.
            bitmap2 = BitmapFactory.decodeFile(ColorImageUrls.getImagePath(colors.get(1).getTextureId(), colors.get(1).getTextureVariant()));
            checkInterrupted();

            return Optional.of(new TwoBitmapDrawable(bitmap1, bitmap2));
        }

        @NonNull
        @Override
        public Optional<TwoBitmapDrawable> call() throws Exception {
            // FutureTask.run calls this, so the loader's result or exception becomes the future's
            // outcome.
            return loadSwatch();
        }
    }
}
