/* Stand-in for the maker's UI widget library: PreferenceView, a settings row with a title and a value, a summary or a switch. */
package w;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * One row of a settings list, built in code by {@link Builder}: the title with an optional summary
 * under it on the left, and on the right either a value or a switch. A row with a click listener
 * passes itself to the listener. {@link #setAlert(boolean)} draws the title in red to mark a
 * changed row.
 */
public class PreferenceView extends LinearLayout {
    private static final int ALERT_COLOR = 0xFFD32F2F;

    private TextView titleView;
    private TextView summaryView;
    private TextView valueView;
    private Switch switchView;
    private CharSequence value;
    private int titleColor;

    public PreferenceView(Context context) {
        super(context);
    }

    public PreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The row that holds the given switch, or null when it is not inside a PreferenceView.
     */
    public static PreferenceView fromButton(CompoundButton button) {
        ViewParent parent = button != null ? button.getParent() : null;
        while (parent != null) {
            if (parent instanceof PreferenceView) {
                return (PreferenceView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public void setChecked(boolean checked) {
        if (switchView != null) {
            switchView.setChecked(checked);
        }
    }

    public boolean isChecked() {
        return switchView != null && switchView.isChecked();
    }

    /**
     * The value as it was last set, or an empty text when none was set.
     */
    public CharSequence getValue() {
        return value != null ? value : "";
    }

    public void setValue(CharSequence value) {
        this.value = value;
        if (valueView != null) {
            valueView.setText(value);
            valueView.setVisibility(value != null ? VISIBLE : GONE);
        }
    }

    public void setAlert(boolean alert) {
        if (titleView != null) {
            titleView.setTextColor(alert ? ALERT_COLOR : titleColor);
        }
    }

    /**
     * Collects the parts of a row; {@link #build()} makes the view.
     */
    public static class Builder {
        private final Context context;
        private int titleRes;
        private CharSequence title;
        private int iconRes;
        private CharSequence summary;
        private CharSequence value;
        private int layoutRes;
        private View.OnClickListener clickListener;
        private CompoundButton.OnCheckedChangeListener checkedChangeListener;
        private boolean hasSwitch;
        private boolean checked;
        private boolean highlighted;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            return title(titleRes);
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Shows a drawable (or mipmap) resource at the start of the title.
         */
        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            return clickListener(listener);
        }

        public Builder setSummary(CharSequence summary) {
            this.summary = summary;
            return this;
        }

        public Builder value(CharSequence value) {
            this.value = value;
            return this;
        }

        /**
         * Uses a layout resource for the row; its views with the ids {@code android.R.id.title}
         * and {@code android.R.id.summary} show the title and the summary.
         */
        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder clickListener(View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        /**
         * Draws the title bold in the theme's accent color.
         */
        public Builder highlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

        /**
         * Gives the row a switch that reports to the listener.
         */
        public Builder checkedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            this.checkedChangeListener = listener;
            this.hasSwitch = true;
            return this;
        }

        /**
         * Same as {@link #checkedChangeListener(CompoundButton.OnCheckedChangeListener)}.
         */
        public Builder onCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            return checkedChangeListener(listener);
        }

        /**
         * Gives the row a switch in this state.
         */
        public Builder checked(boolean checked) {
            this.checked = checked;
            this.hasSwitch = true;
            return this;
        }

        public PreferenceView build() {
            final PreferenceView view = new PreferenceView(context);
            final float density = context.getResources().getDisplayMetrics().density;
            final int padding = Math.round(16 * density);
            view.setOrientation(HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setMinimumHeight(Math.round(48 * density));
            view.setPadding(padding, padding / 2, padding, padding / 2);

            if (layoutRes != 0) {
                LayoutInflater.from(context).inflate(layoutRes, view, true);
                view.titleView = (TextView) view.findViewById(android.R.id.title);
                view.summaryView = (TextView) view.findViewById(android.R.id.summary);
            } else {
                final LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(VERTICAL);
                view.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                view.titleView = new TextView(context);
                view.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                texts.addView(view.titleView);
                view.summaryView = new TextView(context);
                view.summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                texts.addView(view.summaryView);
                if (hasSwitch) {
                    view.switchView = new Switch(context);
                    view.addView(view.switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                } else {
                    view.valueView = new TextView(context);
                    view.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    view.valueView.setGravity(Gravity.END);
                    final LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                    params.leftMargin = padding;
                    view.addView(view.valueView, params);
                }
            }

            if (view.titleView != null) {
                if (titleRes != 0) {
                    view.titleView.setText(titleRes);
                } else if (title != null) {
                    view.titleView.setText(title);
                }
                if (iconRes != 0) {
                    final String type = context.getResources().getResourceTypeName(iconRes);
                    if ("drawable".equals(type) || "mipmap".equals(type)) {
                        view.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
                        view.titleView.setCompoundDrawablePadding(padding / 2);
                    }
                }
                if (highlighted) {
                    final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
                    view.titleView.setTextColor(a.getColor(0, view.titleView.getCurrentTextColor()));
                    a.recycle();
                    view.titleView.setTypeface(view.titleView.getTypeface(), Typeface.BOLD);
                }
                view.titleColor = view.titleView.getCurrentTextColor();
            }
            if (view.summaryView != null) {
                view.summaryView.setText(summary);
                view.summaryView.setVisibility(summary != null ? VISIBLE : GONE);
            }
            view.setValue(value);
            if (view.switchView != null) {
                view.switchView.setChecked(checked);
                view.switchView.setOnCheckedChangeListener(checkedChangeListener);
                if (clickListener == null) {
                    view.setOnClickListener(v -> view.switchView.toggle());
                }
            }
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            }
            return view;
        }
    }
}
