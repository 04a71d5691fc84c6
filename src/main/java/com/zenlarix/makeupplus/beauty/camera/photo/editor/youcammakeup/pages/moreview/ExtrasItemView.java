/*
 * A compound row view that inflates a fixed item layout into itself and fills a name label, an
 * icon and a hidden quantity label from XML attributes. The constructor copies the styled
 * attributes into fields before it calls initViews, because initViews pushes those fields into the
 * child views. After construction, setQuantity and setNewIconVisibility change the row.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.Objects;

public class ExtrasItemView extends RelativeLayout {
    protected TextView nameView;
    protected TextView quantityView;
    protected ImageView imageView;
    protected ImageView newIconView;

    protected final Context context;
    protected String text;
    protected Drawable icon;
    protected ColorStateList textColors;
    protected int style;

    public ExtrasItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index (0 icon, 1 text, 2 style with default 1, 3 text colors), so
        // these indices must follow the order of the ExtrasItemView styleable array.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ExtrasItemView);

        String text = typedArray.getString(1);
        this.text = text;
        int style = typedArray.getInteger(2, 1);
        this.style = style;
        Drawable icon = typedArray.getDrawable(0);
        this.icon = icon;
        ColorStateList textColors = typedArray.getColorStateList(3);
        this.textColors = textColors;

        // Must be assigned before initViews, which uses this.context to get the inflater.
        this.context = context;

        initViews();

        // Recycled only after initViews, once every attribute value has been copied into fields.
        typedArray.recycle();
    }

    protected void initViews() {
        LayoutInflater layoutInflater = Objects.requireNonNull(
                (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflating with this as the parent attaches the layout's children under this view, so the
        // lookups below search this row.
        View root = layoutInflater.inflate(R.layout.view_item_extras, this);

        this.nameView = root.findViewById(R.id.extrasItemName);
        this.quantityView = root.findViewById(R.id.extrasItemQuantity);
        this.imageView = root.findViewById(R.id.extrasItemImage);
        this.newIconView = root.findViewById(R.id.extrasItemNewIcon);
        this.nameView.setText(this.text);
        this.nameView.setTextColor(this.textColors);
        this.imageView.setImageDrawable(this.icon);
        // The quantity stays hidden until setQuantity is called, and it uses the same colors as
        // the name.
        this.quantityView.setVisibility(GONE);
        this.quantityView.setTextColor(this.textColors);
    }

    /**
     * Shows the quantity label. For example, 3 becomes " (3)", and the leading space separates it
     * from the name.
     */
    public void setQuantity(int quantity) {
        this.quantityView.setVisibility(VISIBLE);
        this.quantityView.setText(" (" + quantity + ")");
    }

    public void setNewIconVisibility(int visibility) {
        this.newIconView.setVisibility(visibility);
    }
}
