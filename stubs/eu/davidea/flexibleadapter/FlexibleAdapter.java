/* Stand-in for FlexibleAdapter 5 (eu.davidea): the served build of the library needs androidx,
 * while this app runs on the support library's RecyclerView. An adapter over a list of items:
 * each item gives its view type, layout and view holder (IFlexible). It expands and collapses
 * IExpandable items, shows the headers of sectionable items, keeps scrollable headers on top,
 * selects positions, loads more at the end of the list and animates rows scrolling into view. */
package eu.davidea.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

public class FlexibleAdapter<T extends IFlexible> extends SelectableAdapter {

    public interface OnItemClickListener {
        /**
         * @return true to let the clicked position toggle its activation
         */
        boolean onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface EndlessScrollListener {
        /** Called when a load brought no more items. */
        void noMoreLoad(int newItemsSize);

        void onLoadMore(int lastPosition, int currentPage);
    }

    private final List<T> mItems = new ArrayList<>();
    private final List<T> mScrollableHeaders = new ArrayList<>();
    private final Map<Integer, T> mTypeInstances = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LayoutInflater mInflater;
    private RecyclerView mRecyclerView;

    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;

    private boolean autoCollapseOnExpand = false;
    private boolean autoScrollOnExpand = false;
    private boolean headersShown = false;
    private boolean stickyHeaders = false;
    private RecyclerView.ItemDecoration stickyHeaderDecoration;
    private int animateToLimit = 1000;
    private boolean notifyMoveOfFilteredItems = false;

    private boolean animateOnForwardScrolling = false;
    private boolean animateOnReverseScrolling = false;
    private long animationDuration = 300L;
    private int lastAnimatedPosition = -1;

    private EndlessScrollListener mEndlessScrollListener;
    private T mProgressItem;
    private boolean endlessLoading = false;
    private boolean loadingMoreAtStartUp = false;
    private boolean topEndless = false;
    private int endlessCurrentPage = 0;
    /**
     * The endless threshold is fixed at one row in this stub, so a load starts only when the last
     * row is bound, or the first row with top endless set. The library lets
     * setEndlessScrollThreshold widen that range.
     */
    private final int endlessScrollThreshold = 1;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(List<T> items, Object listeners) {
        if (items != null) {
            mItems.addAll(items);
        }
        addListener(listeners);
    }

    /**
     * Takes every listener interface the object implements.
     */
    public FlexibleAdapter<T> addListener(Object listener) {
        // Only the click and long-click listeners are picked up here. The library's addListener
        // also recognises its other listener types, such as OnUpdateListener, which this stub does
        // not define.
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listener;
        }
        return this;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (stickyHeaders) {
            attachStickyHeaders();
        }
        if (loadingMoreAtStartUp && mEndlessScrollListener != null && getMainItemCount() == 0) {
            mHandler.post(this::requestMoreItems);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        detachStickyHeaders();
        mRecyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /* ====== */
    /* ITEMS  */
    /* ====== */

    public T getItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private int getMainItemCount() {
        int count = mItems.size() - mScrollableHeaders.size();
        if (mProgressItem != null && mItems.contains(mProgressItem)) {
            count--;
        }
        return Math.max(count, 0);
    }

    public final List<T> getCurrentItems() {
        return Collections.unmodifiableList(mItems);
    }

    public final int getGlobalPositionOf(IFlexible item) {
        return item == null ? -1 : mItems.indexOf(item);
    }

    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && item.isEnabled();
    }

    public void updateDataSet(List<T> items) {
        updateDataSet(items, false);
    }

    /**
     * Replaces the items, keeping the scrollable headers on top; expanded items show their sub
     * items and, when headers are shown, sectionable items their headers.
     *
     * @param animate true to notify the change as removal and insertion (up to the animate limit)
     */
    public void updateDataSet(List<T> items, boolean animate) {
        int oldCount = mItems.size();
        mItems.clear();
        mItems.addAll(mScrollableHeaders);
        if (items != null) {
            for (T item : items) {
                if (item != null && !mItems.contains(item)) {
                    mItems.add(item);
                }
            }
        }
        expandInitiallyExpanded();
        if (headersShown) {
            insertMissingHeaders();
        }
        clearSelectedPositions();
        lastAnimatedPosition = -1;
        endlessLoading = false;
        // With animate set, this stub reports the whole old range as removed and the whole new
        // range as inserted, so every row animates out and back in. The library instead compares
        // the old and new items and notifies only the real removals, insertions and moves. For
        // example, with 3 old items, 4 new items and the default limit of 1000, the RecyclerView
        // here sees rows 0 to 2 removed and rows 0 to 3 inserted.
        if (animate && Math.max(oldCount, mItems.size()) <= animateToLimit) {
            notifyItemRangeRemoved(0, oldCount);
            notifyItemRangeInserted(0, mItems.size());
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes every item but the scrollable headers.
     */
    public void clear() {
        mItems.clear();
        mItems.addAll(mScrollableHeaders);
        clearSelectedPositions();
        lastAnimatedPosition = -1;
        endlessLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Adds a header that stays on top of the list across data set updates.
     *
     * @param delay            milliseconds before the header is added
     * @param scrollToPosition true to scroll to the top once it is added
     */
    public final void addScrollableHeaderWithDelay(final T headerItem, long delay, final boolean scrollToPosition) {
        if (headerItem == null) {
            return;
        }
        mHandler.postDelayed(() -> {
            if (mScrollableHeaders.contains(headerItem)) {
                return;
            }
            int position = mScrollableHeaders.size();
            mScrollableHeaders.add(headerItem);
            mItems.add(position, headerItem);
            shiftSelection(position, 1);
            notifyItemInserted(position);
            if (scrollToPosition && mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }
        }, delay);
    }

    /* ====== */
    /* VIEWS  */
    /* ====== */

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (item == null) {
            return 0;
        }
        int viewType = item.getItemViewType();
        if (!mTypeInstances.containsKey(viewType)) {
            mTypeInstances.put(viewType, item);
        }
        return viewType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = mTypeInstances.get(viewType);
        if (item == null) {
            throw new IllegalStateException("No item found for view type " + viewType);
        }
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }
        View view = mInflater.inflate(item.getLayoutRes(), parent, false);
        return item.createViewHolder(view, (FlexibleAdapter<IFlexible>) this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        T item = getItem(position);
        if (item == null) {
            return;
        }
        holder.itemView.setEnabled(item.isEnabled());
        holder.itemView.setActivated(isSelected(position));
        item.bindViewHolder((FlexibleAdapter<IFlexible>) this, holder, position, payloads);
        animateView(holder, position);
        onLoadMore(position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        T item = getItem(position);
        if (item != null) {
            item.unbindViewHolder((FlexibleAdapter<IFlexible>) this, holder, position);
        }
        super.onViewRecycled(holder);
    }

    /* =========== */
    /* ANIMATIONS  */
    /* =========== */

    public FlexibleAdapter<T> setAnimationOnForwardScrolling(boolean enabled) {
        animateOnForwardScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        animateOnReverseScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationDuration(long duration) {
        animationDuration = duration;
        return this;
    }

    /**
     * Data set updates bigger than this many items are not animated.
     */
    public FlexibleAdapter<T> setAnimateToLimit(int limit) {
        animateToLimit = limit;
        return this;
    }

    /**
     * Kept for filtering, which reports moves of filtered items when set.
     */
    public final FlexibleAdapter<T> setNotifyMoveOfFilteredItems(boolean notifyMove) {
        // The flag is only stored, because this stub has no filtering and nothing reads it. In the
        // library, setting it makes filtering also notify the moves of filtered items.
        notifyMoveOfFilteredItems = notifyMove;
        return this;
    }

    private void animateView(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof FlexibleViewHolder) || mRecyclerView == null) {
            return;
        }
        boolean forward = position > lastAnimatedPosition;
        if ((forward && !animateOnForwardScrolling) || (!forward && !animateOnReverseScrolling)) {
            if (forward) {
                lastAnimatedPosition = position;
            }
            return;
        }
        if (forward) {
            lastAnimatedPosition = position;
        }
        List<Animator> animators = new ArrayList<>();
        ((FlexibleViewHolder) holder).scrollAnimators(animators, position, forward);
        if (animators.isEmpty()) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(animationDuration);
        set.start();
    }

    @Override
    public boolean isSelectable(int position) {
        T item = getItem(position);
        return item != null && item.isSelectable();
    }

    /* ========== */
    /* EXPANSION  */
    /* ========== */

    /**
     * Shows the sub items of the items that start expanded.
     */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        expandInitiallyExpanded();
        notifyDataSetChanged();
        return this;
    }

    @SuppressWarnings("unchecked")
    private void expandInitiallyExpanded() {
        for (int position = 0; position < mItems.size(); position++) {
            T item = mItems.get(position);
            if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
                List<T> subItems = visibleSubItems((IExpandable) item);
                subItems.removeAll(mItems);
                mItems.addAll(position + 1, subItems);
            }
        }
    }

    /**
     * When set, expanding an item first collapses the other expanded items.
     */
    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean collapseOnExpand) {
        autoCollapseOnExpand = collapseOnExpand;
        return this;
    }

    /**
     * When set, an expanded item is scrolled so that its sub items come into view.
     */
    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean scrollOnExpand) {
        autoScrollOnExpand = scrollOnExpand;
        return this;
    }

    public boolean isExpanded(int position) {
        T item = getItem(position);
        return item instanceof IExpandable && ((IExpandable) item).isExpanded();
    }

    public int expand(T item) {
        return expand(getGlobalPositionOf(item));
    }

    /**
     * @return how many sub items were added
     */
    public int expand(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable)) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        if (expandable.isExpanded() && (position + 1 < mItems.size()
                && expandable.getSubItems() != null && expandable.getSubItems().contains(mItems.get(position + 1)))) {
            return 0;
        }
        if (autoCollapseOnExpand) {
            for (int other = mItems.size() - 1; other >= 0; other--) {
                T otherItem = mItems.get(other);
                if (other != position && otherItem instanceof IExpandable && ((IExpandable) otherItem).isExpanded()
                        && ((IExpandable) otherItem).getExpansionLevel() == expandable.getExpansionLevel()) {
                    int removed = collapse(other);
                    if (other < position) {
                        position -= removed;
                    }
                }
            }
        }
        List<T> subItems = visibleSubItems(expandable);
        subItems.removeAll(mItems);
        expandable.setExpanded(true);
        mItems.addAll(position + 1, subItems);
        shiftSelection(position + 1, subItems.size());
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, subItems.size());
        if (autoScrollOnExpand && mRecyclerView != null && !subItems.isEmpty()) {
            final int last = position + subItems.size();
            mRecyclerView.post(() -> {
                if (mRecyclerView != null) {
                    mRecyclerView.smoothScrollToPosition(Math.min(last, getItemCount() - 1));
                }
            });
        }
        return subItems.size();
    }

    /**
     * @return how many rows were removed, sub items of expanded sub items included
     */
    public int collapse(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable) || !((IExpandable) item).isExpanded()) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        int count = 0;
        List<?> subItems = expandable.getSubItems();
        if (subItems != null) {
            for (int index = position + 1; index < mItems.size(); index++) {
                T next = mItems.get(index);
                if (subItems.contains(next)) {
                    if (next instanceof IExpandable && ((IExpandable) next).isExpanded()) {
                        count += collapse(index);
                    }
                    count++;
                } else {
                    break;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            mItems.remove(position + 1);
        }
        expandable.setExpanded(false);
        shiftSelection(position + 1, -count);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
        return count;
    }

    /**
     * @return how many rows were removed
     */
    public int collapseAll() {
        int count = 0;
        for (int position = mItems.size() - 1; position >= 0; position--) {
            count += collapse(position);
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private List<T> visibleSubItems(IExpandable expandable) {
        List<T> result = new ArrayList<>();
        List<?> subItems = expandable.getSubItems();
        if (subItems != null) {
            for (Object subItem : subItems) {
                if (subItem != null && !((IFlexible) subItem).isHidden()) {
                    result.add((T) subItem);
                }
            }
        }
        return result;
    }

    /* ======== */
    /* HEADERS  */
    /* ======== */

    /**
     * Keeps the header of the first visible section drawn over the top of the list.
     */
    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        stickyHeaders = sticky;
        if (sticky) {
            attachStickyHeaders();
        } else {
            detachStickyHeaders();
        }
        return this;
    }

    /**
     * Shows the headers of the sectionable items from the start.
     */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        if (displayHeaders && !headersShown) {
            headersShown = true;
            if (insertMissingHeaders()) {
                notifyDataSetChanged();
            }
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private boolean insertMissingHeaders() {
        boolean changed = false;
        for (int position = 0; position < mItems.size(); position++) {
            T item = mItems.get(position);
            if (item instanceof ISectionable) {
                IHeader header = ((ISectionable) item).getHeader();
                if (header != null && !header.isHidden() && !mItems.contains(header)) {
                    mItems.add(position, (T) header);
                    position++;
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Adds a header at the end of the list.
     *
     * @return the position of the header
     */
    @SuppressWarnings("unchecked")
    public int addSection(IHeader header) {
        int position = mItems.indexOf(header);
        if (position >= 0) {
            return position;
        }
        position = mItems.size();
        mItems.add((T) header);
        notifyItemInserted(position);
        return position;
    }

    /**
     * Links the item to the header and puts it at the index inside the header's section.
     *
     * @return the position of the item
     */
    @SuppressWarnings("unchecked")
    public int addItemToSection(ISectionable sectionable, IHeader header, int index) {
        sectionable.setHeader(header);
        int headerPosition = header == null ? -1 : mItems.indexOf(header);
        if (header != null && headerPosition < 0) {
            headerPosition = addSection(header);
        }
        int sectionEnd = headerPosition + 1;
        while (sectionEnd < mItems.size() && !(mItems.get(sectionEnd) instanceof IHeader)) {
            sectionEnd++;
        }
        int position = Math.max(headerPosition + 1, Math.min(headerPosition + 1 + Math.max(index, 0), sectionEnd));
        mItems.add(position, (T) sectionable);
        shiftSelection(position, 1);
        notifyItemInserted(position);
        return position;
    }

    private IHeader sectionHeaderOf(int position) {
        for (int index = position; index >= 0; index--) {
            T item = getItem(index);
            if (item instanceof IHeader) {
                return (IHeader) item;
            }
            if (item instanceof ISectionable && ((ISectionable) item).getHeader() != null) {
                return ((ISectionable) item).getHeader();
            }
        }
        return null;
    }

    private void attachStickyHeaders() {
        if (mRecyclerView == null || stickyHeaderDecoration != null) {
            return;
        }
        // The sticky header is only painted over the rows by this decoration, so it takes no
        // touches and its view is not part of the layout. The library instead moves the header's
        // view into a container laid over the RecyclerView.
        stickyHeaderDecoration = new StickyHeaderDecoration();
        mRecyclerView.addItemDecoration(stickyHeaderDecoration);
    }

    private void detachStickyHeaders() {
        if (mRecyclerView != null && stickyHeaderDecoration != null) {
            mRecyclerView.removeItemDecoration(stickyHeaderDecoration);
        }
        stickyHeaderDecoration = null;
    }

    /**
     * Draws the current section's header at the start of the list, pushed away by the next
     * header as it comes in.
     */
    private final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
        private final Map<IHeader, RecyclerView.ViewHolder> holders = new HashMap<>();

        @SuppressWarnings("unchecked")
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildCount() == 0) {
                return;
            }
            View first = parent.getChildAt(0);
            int firstPosition = parent.getChildAdapterPosition(first);
            IHeader header = sectionHeaderOf(firstPosition);
            if (header == null) {
                return;
            }
            boolean horizontal = parent.getLayoutManager() instanceof LinearLayoutManager
                    && ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;
            RecyclerView.ViewHolder holder = holders.get(header);
            if (holder == null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(header.getLayoutRes(), parent, false);
                holder = header.createViewHolder(view, (FlexibleAdapter<IFlexible>) FlexibleAdapter.this);
                holders.put(header, holder);
            }
            int headerPosition = getGlobalPositionOf(header);
            header.bindViewHolder((FlexibleAdapter<IFlexible>) FlexibleAdapter.this, holder, headerPosition, Collections.emptyList());
            View view = holder.itemView;
            int widthSpec = horizontal ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    : View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = horizontal ? View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            int offset = 0;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                T item = getItem(parent.getChildAdapterPosition(child));
                if (item instanceof IHeader && item != header) {
                    int start = horizontal ? child.getLeft() : child.getTop();
                    int size = horizontal ? view.getMeasuredWidth() : view.getMeasuredHeight();
                    if (start > 0 && start < size) {
                        offset = start - size;
                    }
                    break;
                }
            }
            canvas.save();
            if (horizontal) {
                canvas.translate(offset, 0);
            } else {
                canvas.translate(0, offset);
            }
            view.draw(canvas);
            canvas.restore();
        }
    }

    /* ========= */
    /* ENDLESS   */
    /* ========= */

    /**
     * Asks the listener for more items when the list shows its end; the progress item is shown
     * at the end meanwhile.
     */
    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener endlessScrollListener, T progressItem) {
        mEndlessScrollListener = endlessScrollListener;
        mProgressItem = progressItem;
        if (progressItem != null) {
            progressItem.setEnabled(false);
        }
        return this;
    }

    /**
     * Loads a first page when the list is empty at start up.
     */
    public FlexibleAdapter<T> setLoadingMoreAtStartUp(boolean enable) {
        loadingMoreAtStartUp = enable;
        if (enable && mEndlessScrollListener != null && mRecyclerView != null && getMainItemCount() == 0) {
            mHandler.post(this::requestMoreItems);
        }
        return this;
    }

    /**
     * @param topEndless true to load more items at the top instead of the end
     */
    public void setTopEndless(boolean topEndless) {
        this.topEndless = topEndless;
    }

    private void onLoadMore(int position) {
        if (mEndlessScrollListener == null || endlessLoading || mProgressItem == null) {
            return;
        }
        T item = getItem(position);
        if (item == mProgressItem) {
            return;
        }
        boolean atEdge = topEndless ? position < endlessScrollThreshold
                : position >= getItemCount() - endlessScrollThreshold;
        if (atEdge) {
            mHandler.post(this::requestMoreItems);
        }
    }

    private void requestMoreItems() {
        if (mEndlessScrollListener == null || endlessLoading) {
            return;
        }
        endlessLoading = true;
        if (mProgressItem != null && !mItems.contains(mProgressItem)) {
            int position = topEndless ? mScrollableHeaders.size() : mItems.size();
            mItems.add(position, mProgressItem);
            notifyItemInserted(position);
        }
        int lastPosition = Math.max(getMainItemCount() - 1, 0);
        mEndlessScrollListener.onLoadMore(lastPosition, endlessCurrentPage);
    }

    /**
     * Ends a load: the progress item goes and the new items are added; no items means no more
     * to load.
     */
    public void onLoadMoreComplete(List<T> newItems) {
        int progressPosition = mProgressItem == null ? -1 : mItems.indexOf(mProgressItem);
        if (progressPosition >= 0) {
            mItems.remove(progressPosition);
            notifyItemRemoved(progressPosition);
        }
        int newSize = newItems == null ? 0 : newItems.size();
        if (newSize > 0) {
            int position = topEndless ? mScrollableHeaders.size() : mItems.size();
            mItems.addAll(position, newItems);
            shiftSelection(position, newSize);
            notifyItemRangeInserted(position, newSize);
            endlessCurrentPage++;
            endlessLoading = false;
        } else if (mEndlessScrollListener != null) {
            mEndlessScrollListener.noMoreLoad(newSize);
            // Nothing more to load: stays in the loaded state so no further request starts.
        }
    }
}
