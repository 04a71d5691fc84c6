package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.pf.common.utility.Log;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of the makeup menu (mouth, face, eye, hair, accessories). A tap opens the group and
 * shows its sub items next to it; the group's makeup mode is the one its sub items' beauty modes
 * belong to.
 */
public class MenuGroupItem extends BaseMakeupItem<MenuGroupItem.GroupViewHolder>
        implements IExpandable<MenuGroupItem.GroupViewHolder, SubItem>, IHeader<MenuGroupItem.GroupViewHolder>, LockableItem {

    /**
     * The view type of group rows, apart from the other rows that share the item layout.
     */
    public static final int VIEW_TYPE = 1;

    private static final String TAG = "MenuGroupItem";

    private final MakeupMode makeupMode;
    private final YMKSavingPageEvent.Operation operation;
    private final List<SubItem> subItems = new ArrayList<>();
    private boolean expanded;
    private GroupItemListener listener;

    public MenuGroupItem(@DrawableRes final int icon,
                         @StringRes final int title,
                         @NonNull final MakeupMode makeupMode,
                         @NonNull final YMKSavingPageEvent.Operation operation) {
        super(icon, title);
        this.makeupMode = makeupMode;
        this.operation = operation;
    }

    /**
     * Adds a sub item at the end and lays out the borders of all sub items again.
     */
    public void addSubItem(@NonNull final SubItem subItem) {
        subItems.add(subItem);

        final int count = subItems.size();
        for (int i = 0; i < count; i++) {
            final SubItem.LayoutType type;
            if (count == 1) {
                type = SubItem.LayoutType.ONLY_ONE;
            } else if (i == 0) {
                type = SubItem.LayoutType.FIRST;
            } else if (i == count - 1) {
                type = SubItem.LayoutType.LAST;
            } else {
                type = SubItem.LayoutType.NORMAL;
            }
            subItems.get(i).setLayoutType(type);
        }
    }

    public SubItem getSubItem(final int index) {
        return subItems.get(index);
    }

    @Override
    public List<SubItem> getSubItems() {
        return Collections.unmodifiableList(subItems);
    }

    /**
     * The listener hears a tap on the group row instead of the row opening by itself; it opens
     * the group by calling the holder's onClick.
     */
    public void setListener(final GroupItemListener listener) {
        this.listener = listener;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    public YMKSavingPageEvent.Operation getOperation() {
        return operation;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getExpansionLevel() {
        return 0;
    }

    @Override
    public void onLockedTap() {
        Log.d(TAG, "tap ignored while the menu is locked");
    }

    @Override
    public int getItemViewType() {
        return VIEW_TYPE;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_item;
    }

    @Override
    public GroupViewHolder createViewHolder(@NonNull final View view, @NonNull final FlexibleAdapter adapter) {
        return new GroupViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(@NonNull final FlexibleAdapter<IFlexible> adapter, @NonNull final GroupViewHolder holder,
                               final int position, final List<Object> payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);

        holder.listener = listener;
        holder.itemView.setActivated(expanded);
        holder.icon.setImageResource(getIcon());
        holder.title.setText(getTitle());
        holder.title.setTextAppearance(holder.title.getContext(),
                expanded ? R.style.EditBottomBarItemTextActivated : R.style.EditBottomBarItemText);
        if (holder.ad != null) {
            holder.ad.setVisibility(View.GONE);
        }
    }

    /**
     * Hears the taps on group rows.
     */
    public interface GroupItemListener {
        /**
         * @param position the group's position in the adapter
         * @param holder   the group row; its onClick opens or closes the group
         */
        void onSubItemClick(int position, ExpandableViewHolder holder);
    }

    static final class GroupViewHolder extends ExpandableViewHolder {

        final ImageView icon;
        final TextView title;
        final TextView ad;
        GroupItemListener listener;

        GroupViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            this.icon = (ImageView) view.findViewById(R.id.makeup_menu_item_icon);
            this.title = (TextView) view.findViewById(R.id.makeup_menu_item_title);
            this.ad = (TextView) view.findViewById(R.id.makeup_menu_item_ad);

            // A tap goes to the group's listener first, when there is one.
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSubItemClick(getFlexibleAdapterPosition(), this);
                } else {
                    onClick(v);
                }
            });
        }

        /**
         * The menu hears the tap after the group has opened or closed.
         */
        @Override
        protected boolean shouldNotifyParentOnClick() {
            return true;
        }
    }
}
