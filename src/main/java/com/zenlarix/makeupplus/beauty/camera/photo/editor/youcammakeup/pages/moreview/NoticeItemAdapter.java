/*
 * Feeds an expandable list where each group row is one notice and its single child shows that
 * notice's description and action button. Loading starts in the constructor, where a list fetch
 * runs first and then the first page of notices is requested. Later pages are requested from
 * getGroupView when the last row is drawn. Both load paths share onLoadSuccess, which appends to
 * groupIds and entitiesById, and onLoadError, which empties the list and shows an error overlay.
 * Each row carries its group position as a tag, so the action listener can find the notice to
 * open.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.NoticeClickEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.NoticeExpandEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.notice.NoticeEntity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeItemAdapter extends BaseExpandableListAdapter
{
    final private BaseFragmentActivity activity;
    final private View.OnClickListener clickListener;

    /**
     * Notice ids in arrival order; list positions index into it, and its size sets both the group
     * count and the next page number.
     */
    private final List<Long> groupIds = new ArrayList<>();
    private final NetworkManager taskManager = NetworkManager.getInstance();
    /**
     * Resolves ids to notices for group and child views; a repeated id overwrites the earlier
     * entity while groupIds gains a second entry.
     */
    private final Map<Long, NoticeEntity> entitiesById = new HashMap<>();
    private long syncToken;
    /**
     * Starts true so the first last-row draw may request more; becomes false once a page returns
     * no notices.
     */
    private boolean hasMore = true;
    /**
     * Group count when the last paging request was made, so one count never triggers a second
     * request.
     */
    private int requestedGroupCount;

    public NoticeItemAdapter(final BaseFragmentActivity activity,
                             final View.OnClickListener clickListener)
    {
        this.activity = activity;
        this.clickListener = clickListener;
        // The list shows zero groups until this first load returns.
        requestNotices();
    }

    private void requestNotices()
    {
        showWaitingCursor();

        // The request is registered with the activity's disposables, and doFinally hides the
        // cursor after both success and error.
        activity.addDisposable(
            // Trigger NoticeItemAdapter retrieve the first page of notices.
            new NetworkRequestFactory.MakeupListFetch()
                .build(this.activity)
                .buildRequest()
                .flatMap(new Function<CacheStatus, SingleSource<NoticeListResponse>>()
                {
                    @Override
                    public SingleSource<NoticeListResponse> apply(final CacheStatus status) throws Exception
                    {
                        // The cache status is not used; the list fetch only has to finish before
                        // the page request starts.
                        return fetchPage();
                    }
                })
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(activity)))
                .doFinally(new Action()
                {
                    @Override
                    public void run() throws Exception
                    {
                        hideWaitingCursor();
                    }
                })
                .subscribe(onLoadSuccess, onLoadError)
        );
    }

    private Single<NoticeListResponse> fetchPage()
    {
        // One more than the number of notices held, so the first load with no notices asks for
        // page 1.
        final int page = 1 + groupIds.size();
        // new Date(0) is the Unix epoch, used as the earliest bound of the date range.
        return new NetworkRequestFactory.DateRangeFetch(new Date(0), page)
            .build(activity)
            .buildRequest();
    }

    private final Consumer<NoticeListResponse> onLoadSuccess = new Consumer<NoticeListResponse>()
    {
        @Override
        public void accept(final NoticeListResponse r) throws Exception
        {
            final Collection<NoticeEntity> noticeEntities = r.getNotices();

            // Appending in response order puts new notices after those already shown.
            for (final NoticeEntity entity : noticeEntities)
            {
                final long noticeId = entity.getId();
                groupIds.add(noticeId);
                entitiesById.put(entity.getId(), entity);
            }

            // An empty page ends paging, because getGroupView checks this flag before requesting.
            hasMore = noticeEntities.size() > 0;

            // Has the same effect as always taking the response's token.
            if (syncToken != r.getSyncToken())
            {
                syncToken = r.getSyncToken();
            }

            // Redraws the list, which also draws the new last row and can trigger the next page.
            notifyDataSetChanged();
        }
    };

    private final Consumer<Throwable> onLoadError = new Consumer<Throwable>()
    {
        @Override
        public void accept(final Throwable t) throws Exception
        {
            // The shown message is built from the cause of the failure, and showErrorMessage also
            // empties the list.
            showErrorMessage(YMKNetworkAPI.getNetworkErrorMessage(t.getCause()));
        }
    };

    @Override
    public int getGroupCount()
    {
        return groupIds.size();
    }

    @Override
    public Object getGroup(final int groupPosition)
    {
        final long groupId = getGroupId(groupPosition);
        // An id without an entity yields null, which getGroupView checks before filling in text.
        if (entitiesById.containsKey(groupId))
        {
            return entitiesById.get(groupId);
        }
        else
        {
            return null;
        }
    }

    @Override
    public long getGroupId(final int groupPosition)
    {
        return groupIds.get(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        final long groupId = getGroupId(groupPosition);
        final NoticeEntity entity = entitiesById.get(groupId);

        // The expand event is sent only when the notice's entity is known.
        if (entity != null)
        {
            final long noticeId = entity.getId();

            new NoticeExpandEvent(noticeId).send();
        }
    }

    /**
     * Each notice has exactly one child view, so childPosition is always 0
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }

    /**
     * Each notice has exactly one child view, so childPosition is always 0
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return getGroup(groupPosition);
    }

    /**
     * Each notice has exactly one child view, so childPosition is always 0
     */
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are not declared stable, so the list does not rely on them across data changes.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition,
                             final boolean isExpanded,
                             final View convertView,
                             final ViewGroup parent)
    {
        NoticeGridItem noticeGridItem;
        final NoticeEntity entity = (NoticeEntity) getGroup(groupPosition);
        final Long id = getGroupId(groupPosition);

        // Reuses a recycled row when one is passed in; every group row is assumed to be a
        // NoticeGridItem.
        if (convertView != null)
        {
            noticeGridItem = (NoticeGridItem) convertView;
        }
        else
        {
            noticeGridItem = new NoticeGridItem(activity);
        }

        noticeGridItem.setTag(groupPosition);

        // A notice is new when its id is greater than the last viewed notice id: with 40 last
        // viewed, notice 42 shows the icon and 40 does not. INVISIBLE keeps the icon's space, so
        // the row layout does not shift.
        final long taskIdMostRecentlyViewed = taskManager.getNewBadgeState().getMostRecentlyViewedId(NewBadgeState.BadgeViewType.NoticeView);
        noticeGridItem.setNewIconVisibility((id > taskIdMostRecentlyViewed) ?  View.VISIBLE : View.INVISIBLE);

        if (entity != null)
        {
            noticeGridItem.setFeature(entity.getFeature());
            noticeGridItem.setDate(entity.getDate().toString());
        }

        // Only the last group view triggers
        // requesting more remote notices.
        if (hasMore && groupPosition >= (getGroupCount() - 1) && requestedGroupCount != getGroupCount())
        {
            // With 10 groups, drawing row 9 requests the next page and records 10, and redrawing
            // row 9 does nothing until the count changes. This path shows no waiting cursor,
            // though doFinally still calls hideWaitingCursor.
            requestedGroupCount = getGroupCount();

            activity.addDisposable(fetchPage()
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(activity)))
                .doFinally(new Action()
                {
                    @Override
                    public void run() throws Exception
                    {
                        hideWaitingCursor();
                    }
                })
                .subscribe(onLoadSuccess, onLoadError)
            );
        }

        // The arrow follows the expansion state that the list passes in for each draw.
        if(isExpanded)
        {
            noticeGridItem.showArrowUp();
        }
        else
        {
            noticeGridItem.showArrowDown();
        }

        return noticeGridItem;
    }

    /**
     * Each notice has exactly one child view, so isLastChild is always true
     */
    @Override
    public View getChildView(final int groupPosition,
                             final int childPosition,
                             final boolean isLastChild,
                             final View convertView,
                             final ViewGroup parent)
    {
        NoticeGridItemChild noticeItemChild;
        // The child shares the group's entity, so the description and action come from the same
        // notice.
        final NoticeEntity entity = (NoticeEntity) getChild(groupPosition, childPosition);

        if (convertView != null)
        {
            noticeItemChild = (NoticeGridItemChild) convertView;
        }
        else
        {
            noticeItemChild = new NoticeGridItemChild(activity);
            // The listener is attached only when a row is created, because recycled rows already
            // carry it.
            noticeItemChild.setActionOnclickListener(actionClickListener);
        }

        // actionClickListener reads this tag to find the notice behind the pressed button.
        noticeItemChild.setTag(groupPosition);

        noticeItemChild.setFeatureDescription(entity.getDescription());
        noticeItemChild.setActionName(entity.getActionName());

        noticeItemChild.setActionVisible(true);
        return noticeItemChild;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child rows are not selectable; clicks go through the action button's listener instead.
        return false;
    }

    private final View.OnClickListener actionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Reads the position that getChildView stored in the tag.
            Integer groupPosition = (Integer) v.getTag();
            NoticeEntity noticeEntity = (NoticeEntity) getGroup(groupPosition);

            final String actionUrl = noticeEntity.getActionUrl();
            // The click is tracked before the launch is tried, so a failing action URL is still
            // counted.
            final long noticeId = noticeEntity.getId();

            // Track click notice action event
            (new NoticeClickEvent(noticeId)).send();

            // Any Throwable from resolving or starting the action URL is caught, written to both
            // logs and shown as an unsupported-link dialog whose button only dismisses it.
            try
            {
                ActionUrlHelper.startActivityByActionUrl(actionUrl, Globals.getInstance().getActivity(Globals.ActivityType.Notice), new Intent());
            }
            catch (Throwable e)
            {
                Log.e("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ConsultationLogger.logDebugWithError("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", e);

                ActionUrlHelper.showErrorDialog(
                    activity, R.string.Message_Dialog_unsupported_deeplink,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            dialog.dismiss();
                        }
                    }
                );
            }

        }
    };

    private void showWaitingCursor()
    {
        // Places the overlay inside the notice screen's container view.
        LoadingOverlay.showWaitingCursor(Globals.ActivityType.Notice, R.id.noticeWaitingCursorContainer);
    }

    private void hideWaitingCursor()
    {
        // Hiding is skipped while an error is shown, so the error from onLoadError stays visible
        // after doFinally runs.
        if (!LoadingOverlay.isErrorShown(Globals.ActivityType.Notice))
        {
            LoadingOverlay.hideWaitingCursor(Globals.ActivityType.Notice);
        }
    }

    private void showErrorMessage(final String msg)
    {
        // Removing the rows first leaves only the error overlay, which gets the click listener
        // passed to the constructor.
        clearGroups();
        LoadingOverlay.showError(Globals.ActivityType.Notice, clickListener, msg);
    }

    public void clearGroups()
    {
        // Only the id list is emptied; entities stay in entitiesById, and since the page number
        // comes from groupIds, the next load asks for page 1 again.
        groupIds.clear();
        notifyDataSetChanged();
    }
}
