/*
 * A collapsible section header for the history list, built on FlexibleAdapter. Until a real child
 * is added, the header's child list holds one private placeholder row that shows the header title
 * set by setHeaderTitle, or hides its text. addChild drops that placeholder on the first real
 * child, and hasChildren treats a list holding the placeholder as empty. The arrow view reflects
 * the expanded state and whether real children exist.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.history;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.CollectionUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.ExpandableViewHolder;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HistoryHeaderItem extends AbstractFlexibleItem<HistoryHeaderItem.HeaderViewHolder>
        implements IExpandable<HistoryHeaderItem.HeaderViewHolder, AbstractFlexibleItem>, IHeader<HistoryHeaderItem.HeaderViewHolder> {
    /**
     * One placeholder per header; identity equality on EmptyItem makes contains and remove match
     * only this instance.
     */
    private final EmptyItem emptyItem = new EmptyItem();
    private final String title;
    /**
     * Despite its name, this field holds the value isExpanded returns; the constructor sets it to
     * true.
     */
    private boolean collapsed = false;
    private List<AbstractFlexibleItem> children;
    private String headerTitle;
    private final boolean showArrow;

    /**
     * Items start visible, expanded and not selectable. The children list starts with the
     * placeholder, so a new header shows the placeholder row.
     */
    HistoryHeaderItem(String title, boolean showArrow) {
        this.title = title;
        setHidden(false);
        setExpanded(true);
        setSelectable(false);
        initChildren();
        this.showArrow = showArrow;
    }

    public HistoryHeaderItem(String title) {
        this(title, true);
    }

    /**
     * Identity equality keeps two headers with the same title distinct within the adapter.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int getExpansionLevel() {
        return 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_header_item;
    }

    @Override
    public HeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.headerText.setText(title);

        // With the arrow enabled, it is shown only when real children exist, and its activated
        // state follows isExpanded.
        if (showArrow) {
            holder.arrowView.setActivated(isExpanded());
            holder.arrowView.setVisibility(hasChildren() ? View.VISIBLE : View.GONE);
        } else {
            holder.arrowView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isExpanded() {
        return collapsed;
    }

    @Override
    public void setExpanded(boolean collapsed) {
        this.collapsed = collapsed;
    }

    @Override
    public List<AbstractFlexibleItem> getSubItems() {
        return children;
    }

    /**
     * False for a null or empty list and for any list still holding the placeholder, even
     * alongside other items.
     */
    public final boolean hasChildren() {
        return !CollectionUtils.isEmpty(children) && !children.contains(emptyItem);
    }

    /**
     * A null item returns false without touching the list. Removing the last real child does not
     * bring the placeholder back.
     */
    public boolean removeChild(AbstractFlexibleItem item) {
        return item != null && children.remove(item);
    }

    /**
     * The first real child replaces the placeholder. If children is null, a new list is created
     * and the placeholder is never added.
     */
    public void addChild(AbstractFlexibleItem item) {
        if (children == null) {
            children = new ArrayList<>();
        } else if (children.contains(emptyItem)) {
            removeChild(emptyItem);
        }

        children.add(item);
    }

    /**
     * Called from the constructor, where children is always null, so the first branch is the one
     * that runs there.
     */
    private void initChildren() {
        if (children == null) {
            children = new ArrayList<>();
            children.add(emptyItem);
        } else if (!hasChildren()) {
            children.add(emptyItem);
        }
    }

    /**
     * Leaves an empty list with no placeholder, so the header shows no rows until children are
     * added again.
     */
    void clearChildren() {
        if (children == null) {
            children = new ArrayList<>();
        } else {
            children.clear();
        }
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    /**
     * An inner, non-static class, so its binding reads the enclosing header's headerTitle at bind
     * time.
     */
    private class EmptyItem extends AbstractFlexibleItem<NoItemViewHolder> {

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_empty_item;
        }

        @Override
        public NoItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new NoItemViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, NoItemViewHolder holder, int position, List payloads) {
            // An empty or null title hides the text view, leaving the placeholder row blank.
            if (!TextUtils.isEmpty(headerTitle)) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(headerTitle);
            } else {
                holder.textView.setVisibility(View.GONE);
            }
        }
    }

    static final class HeaderViewHolder extends ExpandableViewHolder {
        TextView headerText;
        View headerView;
        View arrowView;

        HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            this.headerView = view;
            headerText = (TextView) view.findViewById(R.id.history_header_text);
            arrowView = view.findViewById(R.id.history_header_arrow);
        }

        @Override
        public void scrollAnimators(List<Animator> list, int position, boolean isForward) {
            // Rows scrolled into view start at 40 percent opacity and fade in to full.
            itemView.setAlpha(0.4f);
            list.add(ObjectAnimator.ofFloat(itemView, "alpha", 0.4f, 1f));
        }

        /**
         * Clicking the header toggles its expansion, and the click is passed on to the parent.
         */
        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }

        @Override
        protected boolean shouldNotifyParentOnClick() {
            return true;
        }
    }

    private static class NoItemViewHolder extends FlexibleViewHolder {
        TextView textView;

        NoItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            textView = (TextView) view.findViewById(R.id.history_no_item_text);
        }
    }
}
