/*
 * Backs a share list with the targets found by a ShareActionProvider: the constructor picks the
 * provider, then starts a background query whose result the callback stores on the main thread
 * before telling the list to redraw. Until that happens targets is null, so getCount reports 0 and
 * share does nothing. share starts sharing to one chosen target and keeps its Future, which cancel
 * can later stop.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.shareview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ToastUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class ShareTargetAdapter extends BaseAdapter {
    /**
     * A fresh random value each time the class loads, shared by every instance.
     */
    public static final UUID ADAPTER_ID = UUID.randomUUID();
    private final Activity activity;
    /**
     * Registered with CallingThread.MAIN in loadTargets, so the targets list is only replaced on
     * the main thread.
     */
    private final FutureCallback<List<ShareActionProvider.ShareTarget>> callback = new FutureCallbackAdapter<List<ShareActionProvider.ShareTarget>>() {
        @Override
        public void onSuccess(List<ShareActionProvider.ShareTarget> list) {
            updateTargets(list);
        }

        public void updateTargets(List<ShareActionProvider.ShareTarget> list) {
            ShareTargetAdapter.this.targets = list;
            ShareTargetAdapter.this.notifyDataSetChanged();
        }
    };
    /**
     * Holds only the most recent share; starting another overwrites it.
     */
    private Future pendingFuture;
    private final ShareActionProvider shareProvider;
    private List<ShareActionProvider.ShareTarget> targets;

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return getTarget(i);
    }

    public ShareTargetAdapter(Activity activity, String mimeType) {
        this.activity = activity;
        ShareActionProvider shareActionProvider = null;
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            shareActionProvider = new ShareActionProvider.QuickLaunchShareProvider(activity);
        } else if ("image/*".equals(mimeType)) {
            shareActionProvider = new ShareActionProvider.ImageShareProvider(activity);
        } else {
            shareActionProvider = new ShareActionProvider.FileShareProvider(activity);
        }
        this.shareProvider = shareActionProvider;
        loadTargets();
    }

    @Override
    public int getCount() {
        List<ShareActionProvider.ShareTarget> list = this.targets;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * Returns null before loading finishes; once loaded, an index outside the list makes get
     * throw.
     */
    public ShareActionProvider.ShareTarget getTarget(int i) {
        List<ShareActionProvider.ShareTarget> list = this.targets;
        if (list != null) {
            return list.get(i);
        }
        return null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Relies on i being below getCount(), which keeps target non-null.
        ShareActionProvider.ShareTarget target = getTarget(i);
        Drawable icon = target.getIcon();
        CharSequence label = target.getLabel();
        // A recycled row is reused as is; only a new row is built, and rows of either kind are
        // then filled by the ids below.
        if (view == null) {
            view = new ShareItemView(this.activity);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.shareItemIcon);
        TextView textView = (TextView) view.findViewById(R.id.shareItemLabel);
        View divider = view.findViewById(R.id.shareItemDivider);
        imageView.setImageDrawable(icon);
        textView.setText(label);
        // Only the last row hides its divider. Both branches set it, so a recycled row never keeps
        // a stale state.
        if (i == getCount() - 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public void share(int i, List<Uri> list) {
        List<ShareActionProvider.ShareTarget> targetList = this.targets;
        if (targetList == null) {
            return;
        }
        ShareActionProvider.ShareTarget shareTarget = targetList.get(i);
        // An unavailable target shows a toast and leaves pendingFuture unchanged.
        if (shareTarget.isAvailable()) {
            this.pendingFuture = shareTarget.share(this.shareProvider, list);
        } else {
            ToastUtils.show(R.string.app_uninstall);
        }
    }

    /**
     * The task itself is returned as the future, and the constant 1 is passed on to
     * queryShareTargets unchanged.
     */
    private ListenableFuture<List<ShareActionProvider.ShareTarget>> loadTargetsAsync() {
        final ListenableFutureTask<List<ShareActionProvider.ShareTarget>> task = ListenableFutureTask.create(new Callable<List<ShareActionProvider.ShareTarget>>() {
            @Override
            public List<ShareActionProvider.ShareTarget> call() throws Exception {
                return ShareTargetAdapter.this.shareProvider.queryShareTargets(1, ShareTargetAdapter.this.shareProvider.getPackageNames());
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    public void loadTargets() {
        // Calling this again starts another query, and whichever result arrives last is the one
        // kept.
        FutureHelper.addCallback(loadTargetsAsync(), this.callback, CallingThread.MAIN);
    }

    /**
     * Affects only the last share started, and does nothing if none ran. mayInterruptIfRunning is
     * passed on to Future.cancel.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        Future future = this.pendingFuture;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }
}
