/*
 * Supplies the color-effect thumbnails for a live camera's effect picker as a RecyclerView
 * adapter. The constructor builds one EffectItem per thumbnail path, pairing it by index with a
 * preset path, and looks up presets that are not built in through the shared EffectManager. Rows
 * are created by the ViewType factories, whose layout depends on the camera's sponsored state and
 * the quick-launch consultation setting. GridViewHolder then loads the thumbnail through the
 * adapter's ActivityImageLoader and sets the title and check drawable. The camera view lives in a
 * static field read by the FILTER factory and GridViewHolder, so it must be assigned before rows
 * are created; a main-thread Handler redraws the whole list on message code 1.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.selfie.EffectManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.selfie.EffectUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.DimensionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class ColorEffectAdapter extends ListRecyclerViewAdapter<ColorEffectAdapter.EffectItem, ColorEffectAdapter.EffectViewHolder> {
    /**
     * Callbacks run on the main looper, so notifyDataSetChanged in RefreshCallback happens on the
     * UI thread even when the message is sent from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new ColorEffectAdapter.RefreshCallback());
    private final EffectManager effectManager = EffectManager.getInstance();
    /**
     * One loader is shared by every row; onBindViewHolder hands it to each holder's bindItem.
     */
    private final ActivityImageLoader colorKernel;
    /**
     * Holds the list built in the constructor, the same list that is passed to replaceItems.
     */
    public List<ColorEffectAdapter.EffectItem> effectItems;


    private enum ViewType implements ViewHolderFactories.ViewTypeFactory<EffectViewHolder> {
        NONE {
            @Override
            public EffectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_effect_none, parent, false);
                return new EffectViewHolder.NoneViewHolder(view);
            }
        },
        FILTER {
            @Override
            public EffectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // When the consultation setting is on, it overrides the sponsored-or-not layout
                // choice made here.
                int layout = cameraHost.isSponsored() ? R.layout.camera_effect_grid_item_video : R.layout.camera_effect_grid_item;
                if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultation()) {
                    layout = R.layout.item_color_effect_consultation;
                }
                View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                return new EffectViewHolder.GridViewHolder(view);
            }
        };
    }

    public ColorEffectAdapter(Activity activity, LiveCameraView cameraView) {
        super(activity, Arrays.asList(ViewType.values()));
        this.colorKernel = ActivityImageLoader.createInstance(activity);
        this.colorKernel.setEnabled(false);
        this.effectItems = createItems(effectManager);
        this.replaceItems(effectItems);
        // The field is static, so every adapter instance shares it and the most recently
        // constructed adapter's camera view is the one all holders read.
        cameraHost = cameraView;
    }

    // Static so the view type factories and view holders can read it.
    private static LiveCameraView cameraHost;

    private static List<ColorEffectAdapter.EffectItem> createItems(EffectManager manager) {
        List<ColorEffectAdapter.EffectItem> result = new ArrayList<>();
        List thumbnailPaths = EffectUtility.getThumbnailPaths();
        List presetPaths = EffectUtility.getPresetPaths();

        // The loop is bounded by the thumbnail count, so the preset list must be at least as long;
        // for example, with three thumbnails, item 2 pairs thumbnail 2 with preset 2. The
        // thumbnail path becomes the item's name.
        for (int i = 0; i < thumbnailPaths.size(); ++i) {
            result.add(new EffectItem((String) thumbnailPaths.get(i), (String) presetPaths.get(i), manager));
        }

        return result;
    }

    @Override
    public void onBindViewHolder(ColorEffectAdapter.EffectViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bindItem(this.getItemAt(position), this.colorKernel);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports FILTER, so the NONE factory is never selected by this adapter.
        return ColorEffectAdapter.ViewType.FILTER.ordinal();
    }

    /**
     * Linear scan comparing against each item's effect name; returns the first matching position,
     * or -1 when nothing matches or the list is empty.
     */
    public int indexOfEffect(String name) {
        int index = 0;
        Iterator iterator = this.items.iterator();

        ColorEffectAdapter.EffectItem item;
        do {
            if (!iterator.hasNext()) {
                return -1;
            }

            item = (ColorEffectAdapter.EffectItem) iterator.next();
            if (name.equals(item.getName())) {
                break;
            }

            ++index;
        } while (true);

        return index;
    }

    private final class RefreshCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // Only code 1 triggers a refresh. Returning false lets the Handler's own handleMessage
            // run as well, per the Handler.Callback contract.
            if (message.what == 1) {
                ColorEffectAdapter.this.notifyDataSetChanged();
            }

            return false;
        }
    }

    /**
     * Wraps one picker entry. For the keys "ORIGINAL" and "NATURAL" the constructor builds a local
     * effect named after the thumbnail path and marks it built in; any other key is resolved
     * through EffectManager.findEffect.
     */
    public static class EffectItem implements Item {
        private final EffectManager.Effect effect;
        private boolean builtIn;
        private String typeKey = "ORIGINAL";
        private final String name;

        public EffectItem(String name, String effectKey, EffectManager manager) {
            this.name = name;
            if (!effectKey.equals("ORIGINAL") && !effectKey.equals("NATURAL")) {
                this.effect = manager.findEffect(effectKey);
            } else {
                this.effect = new EffectManager.Effect();
                this.effect.name = name;
                this.typeKey = effectKey;
                this.builtIn = true;
            }

        }

        public String getTitle() {
            if (this.builtIn) {
                byte kind = -1;
                // The hash selects a candidate key and equals confirms it, giving kind 0 for
                // ORIGINAL and 1 for NATURAL. Any other value stays -1 and falls into the default
                // branch, which shares the "original" title.
                switch (this.typeKey.hashCode()) {
                    case -2133296687:
                        if (this.typeKey.equals("ORIGINAL")) {
                            kind = 0;
                        }
                        break;
                    case -1848073207:
                        if (this.typeKey.equals("NATURAL")) {
                            kind = 1;
                        }
                }

                switch (kind) {
                    case 0:
                    default:
                        return Globals.getInstance().getString(R.string.common_original);
                    case 1:
                        return Globals.getInstance().getString(R.string.common_natural);
                }
            } else {
                return EffectManager.getEffectTitle(this.effect, false);
            }
        }

        public String getName() {
            return this.effect.name;
        }

        /**
         * Every built-in item reports "Natural", including ORIGINAL. Other items use the effect's
         * info label, or "Unknown" when the effect, its info or its label is null.
         */
        public String getType() {
            if (this.builtIn) {
                return "Natural";
            } else {
                return this.effect != null && this.effect.info != null && this.effect.info.label != null ? this.effect.info.label : "Unknown";
            }
        }

        public IBeautyFilter2.EffectMode getEffectMode() {
            // Built-in items have no mode and yield null, so callers must check for that.
            return !this.isBuiltIn() ? this.effect.mode.getEffectMode() : null;
        }

        public boolean isBuiltIn() {
            return this.builtIn;
        }
    }

    abstract static class EffectViewHolder extends ViewHolderFactories.BaseViewHolder {
        abstract void bindItem(ColorEffectAdapter.EffectItem item, ActivityImageLoader imageLoader);

        public EffectViewHolder(View view) {
            super(view);
        }


        /**
         * Used only by the NONE view type; it has nothing to bind.
         */
        static final class NoneViewHolder extends EffectViewHolder {
            NoneViewHolder(View view) {
                super(view);
            }

            @Override
            void bindItem(ColorEffectAdapter.EffectItem item, ActivityImageLoader imageLoader) {
            }
        }


        /**
         * Grid row showing the thumbnail, the title and the selection check image.
         */
        static final class GridViewHolder extends EffectViewHolder {
            private final ImageView photoView;
            private final TextView nameView;
            private final ImageView checkView;

            @Override
            void bindItem(ColorEffectAdapter.EffectItem item, ActivityImageLoader imageLoader) {
                // The image is loaded by the item's name field, which is the thumbnail path, not
                // the effect's name.
                imageLoader.display(item.name, this.photoView);
                this.nameView.setText(item.getTitle());
                // The check drawable is set again on every bind, so it follows the camera's
                // current sponsored state.
                this.checkView.setImageDrawable(DimensionUtils.getDrawable(cameraHost.isSponsored() ? R.drawable.image_selector_camera_thumbnail_selected_video : R.drawable.image_selector_camera_thumbnail_selected));
            }

            GridViewHolder(View view) {
                super(view);
                this.photoView = (ImageView) this.findView(R.id.effectGridPhoto);
                this.nameView = (TextView) this.findView(R.id.effectThumbName);
                this.checkView = (ImageView) this.findView(R.id.effectGridCheck);
            }
        }
    }
}
