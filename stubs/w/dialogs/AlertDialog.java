/* Stand-in for the maker's UI widget library: AlertDialog and its builders, message dialogs with buttons, a checkbox, a text field or a list. */
package w.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A platform alert dialog, made by {@link AlertDialogBuilder} (or {@link Builder}). Besides title,
 * message and up to three buttons it can hold a "do not ask again" checkbox, a text field or a
 * list of choices; a layout resource given to the builder is shown above those. Buttons close the
 * dialog after their listener ran.
 */
public class AlertDialog extends android.app.AlertDialog {

    /**
     * Button text in the theme's accent color.
     */
    public static final int BUTTON_COLOR_PRIMARY = 1;

    /**
     * Button text in the theme's secondary text color.
     */
    public static final int BUTTON_COLOR_SECONDARY = 2;

    private int positiveButtonColor;
    private int negativeButtonColor;

    protected AlertDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyButtonColor(getButton(BUTTON_POSITIVE), positiveButtonColor);
        applyButtonColor(getButton(BUTTON_NEGATIVE), negativeButtonColor);
    }

    private void applyButtonColor(Button button, int buttonColor) {
        if (button == null || buttonColor == 0) {
            return;
        }
        final int attr = buttonColor == BUTTON_COLOR_PRIMARY ? android.R.attr.colorAccent : android.R.attr.textColorSecondary;
        final TypedArray a = getContext().obtainStyledAttributes(new int[]{attr});
        if (a.hasValue(0)) {
            button.setTextColor(a.getColorStateList(0));
        }
        a.recycle();
    }

    /**
     * A positive button listener that also learns whether the checkbox was ticked.
     */
    public interface CheckBoxListener extends DialogInterface.OnClickListener {
        void onClick(DialogInterface dialog, int which, boolean isChecked);

        /**
         * Called when there is no checkbox; reported as not ticked.
         */
        @Override
        default void onClick(DialogInterface dialog, int which) {
            onClick(dialog, which, false);
        }
    }

    /**
     * A positive button listener that also gets the text typed into the field.
     */
    public interface InputListener extends DialogInterface.OnClickListener {
        void onInput(DialogInterface dialog, int which, String input);

        /**
         * Called when there is no text field; reported as empty text.
         */
        @Override
        default void onClick(DialogInterface dialog, int which) {
            onInput(dialog, which, "");
        }
    }

    /**
     * Told whether the checkbox was ticked when the button was pressed.
     */
    public interface OnCheckedClickListener {
        void onClick(DialogInterface dialog, int which, boolean isChecked);
    }

    /**
     * Gets the text typed into the field when the button was pressed.
     */
    public interface OnInputListener {
        void onInput(DialogInterface dialog, int which, String input);
    }

    /**
     * Gets the list item chosen when the button was pressed.
     */
    public interface OnItemConfirmListener {
        void onConfirm(DialogInterface dialog, int which, String item);
    }

    /**
     * Same as {@link AlertDialogBuilder}.
     */
    public static class Builder extends AlertDialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }

    /**
     * Collects what the dialog shows; {@link #create()} makes it and {@link #show()} also shows
     * it. Texts may be given as string resources or as text. The many style methods only choose
     * which parts show: the "default" and "simple" ones keep the plain dialog, the "no title"
     * ones leave the title out.
     */
    public static class AlertDialogBuilder {
        private final Context context;
        private CharSequence title;
        private int titleRes;
        private boolean showTitle = true;
        private boolean warning;
        private CharSequence message;
        private int messageRes;
        private int layoutRes;
        private boolean cancelable = true;
        private Boolean canceledOnTouchOutside;
        private DialogInterface.OnDismissListener onDismissListener;

        private boolean checkBox;
        private int checkBoxTextRes;

        private boolean input;
        private boolean singleLine;
        private CharSequence inputText;
        private CharSequence hint;
        private int maxInputLength;
        private KeyListener keyListener;
        private InputFilter[] filters;
        private boolean showKeyboard;

        private List<String> items;
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;

        private final ButtonSpec positive = new ButtonSpec();
        private final ButtonSpec negative = new ButtonSpec();
        private final ButtonSpec neutral = new ButtonSpec();
        private int positiveButtonColor;
        private int negativeButtonColor;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        // ----- styles -----

        /**
         * The plain dialog: title (when set), message and buttons.
         */
        public AlertDialogBuilder setDefaultStyle() {
            showTitle = true;
            return this;
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder applyDefaultStyle() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder applyDefaults() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder defaultStyle() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder useDefaultStyle() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder withDefaultStyle() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder setupDefault() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder simpleStyle() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder setSimpleStyle() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}; the buttons shown are the ones set. */
        public AlertDialogBuilder setSingleButton() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder asConfirmDialog() {
            return setDefaultStyle();
        }

        /** Same as {@link #setDefaultStyle()}. */
        public AlertDialogBuilder asMessageDialog() {
            return setDefaultStyle();
        }

        /**
         * Leaves the title out, even when one is set.
         */
        public AlertDialogBuilder withoutTitle() {
            showTitle = false;
            return this;
        }

        /** Same as {@link #withoutTitle()}. */
        public AlertDialogBuilder noTitle() {
            return withoutTitle();
        }

        /** Same as {@link #withoutTitle()}. */
        public AlertDialogBuilder setNoTitle() {
            return withoutTitle();
        }

        /** Same as {@link #withoutTitle()}. */
        public AlertDialogBuilder hideTitle() {
            return withoutTitle();
        }

        /** Same as {@link #withoutTitle()}. */
        public AlertDialogBuilder setNoTitleStyle() {
            return withoutTitle();
        }

        /** Same as {@link #withoutTitle()}: only the message and the buttons. */
        public AlertDialogBuilder messageOnly() {
            return withoutTitle();
        }

        /**
         * Shows the alert icon in the title; without a title of its own the dialog gets the
         * platform's alert title.
         */
        public AlertDialogBuilder setWarningStyle() {
            warning = true;
            showTitle = true;
            return this;
        }

        /**
         * This stand-in draws no separate close button, so there is none to remove; the dialog
         * closes through its buttons, and through back when cancelable.
         */
        public AlertDialogBuilder noCloseButton() {
            return this;
        }

        // ----- title and message -----

        public AlertDialogBuilder setTitle(int titleRes) {
            this.titleRes = titleRes;
            this.title = null;
            return this;
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            this.titleRes = 0;
            return this;
        }

        /** Same as {@link #setTitle(int)}. */
        public AlertDialogBuilder title(int titleRes) {
            return setTitle(titleRes);
        }

        /** Same as {@link #setTitle(CharSequence)}. */
        public AlertDialogBuilder setTitleText(CharSequence title) {
            return setTitle(title);
        }

        public AlertDialogBuilder setMessage(int messageRes) {
            this.messageRes = messageRes;
            this.message = null;
            return this;
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            this.messageRes = 0;
            return this;
        }

        /** Same as {@link #setMessage(int)}. */
        public AlertDialogBuilder message(int messageRes) {
            return setMessage(messageRes);
        }

        /** Same as {@link #setMessage(CharSequence)}. */
        public AlertDialogBuilder message(CharSequence message) {
            return setMessage(message);
        }

        /** Same as {@link #setMessage(int)}. */
        public AlertDialogBuilder messageRes(int messageRes) {
            return setMessage(messageRes);
        }

        /** Same as {@link #setMessage(int)}. */
        public AlertDialogBuilder setMessageRes(int messageRes) {
            return setMessage(messageRes);
        }

        /** Same as {@link #setMessage(int)}. */
        public AlertDialogBuilder setMessageResId(int messageRes) {
            return setMessage(messageRes);
        }

        /** Same as {@link #setMessage(CharSequence)}. */
        public AlertDialogBuilder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        /**
         * Shows the views of a layout resource above the dialog's own parts.
         */
        public AlertDialogBuilder setContentLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /** Same as {@link #setContentLayout(int)}. */
        public AlertDialogBuilder layout(int layoutRes) {
            return setContentLayout(layoutRes);
        }

        // ----- buttons -----

        public AlertDialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            positive.set(textRes, null, listener);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positive.set(0, text, listener);
            return this;
        }

        /**
         * A positive button whose listener learns whether the checkbox is ticked.
         */
        public AlertDialogBuilder setPositiveButton(int textRes, CheckBoxListener listener) {
            positive.set(textRes, null, listener);
            return this;
        }

        /** Same as {@link #setPositiveButton(int, DialogInterface.OnClickListener)}. */
        public AlertDialogBuilder positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textRes, listener);
        }

        /**
         * A positive button whose listener gets the typed text.
         */
        public AlertDialogBuilder positiveButton(int textRes, InputListener listener) {
            positive.set(textRes, null, listener);
            return this;
        }

        /**
         * A positive button whose listener learns whether the checkbox is ticked.
         */
        public AlertDialogBuilder setCheckedPositiveButton(int textRes, OnCheckedClickListener listener) {
            positive.set(textRes, null, listener == null ? null
                    : (CheckBoxListener) (dialog, which, isChecked) -> listener.onClick(dialog, which, isChecked));
            return this;
        }

        /**
         * A positive button whose listener gets the typed text.
         */
        public AlertDialogBuilder setPositiveInputButton(int textRes, OnInputListener listener) {
            positive.set(textRes, null, listener == null ? null
                    : (InputListener) (dialog, which, text) -> listener.onInput(dialog, which, text));
            return this;
        }

        /**
         * A positive button whose listener gets the chosen list item.
         */
        public AlertDialogBuilder setConfirmButton(int textRes, OnItemConfirmListener listener) {
            positive.set(textRes, null, listener == null ? null : new ItemConfirm(listener));
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            negative.set(textRes, null, listener);
            return this;
        }

        /** Same as {@link #setNegativeButton(int, DialogInterface.OnClickListener)}. */
        public AlertDialogBuilder negativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return setNegativeButton(textRes, listener);
        }

        public AlertDialogBuilder neutralButton(int textRes, DialogInterface.OnClickListener listener) {
            neutral.set(textRes, null, listener);
            return this;
        }

        public AlertDialogBuilder neutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            neutral.set(0, text, listener);
            return this;
        }

        /**
         * @param buttonColor {@link AlertDialog#BUTTON_COLOR_PRIMARY} or
         *                    {@link AlertDialog#BUTTON_COLOR_SECONDARY}
         */
        public AlertDialogBuilder setPositiveButtonColor(int buttonColor) {
            positiveButtonColor = buttonColor;
            return this;
        }

        /**
         * @param buttonColor {@link AlertDialog#BUTTON_COLOR_PRIMARY} or
         *                    {@link AlertDialog#BUTTON_COLOR_SECONDARY}
         */
        public AlertDialogBuilder setNegativeButtonColor(int buttonColor) {
            negativeButtonColor = buttonColor;
            return this;
        }

        // ----- checkbox -----

        /**
         * Adds a checkbox under the message.
         */
        public AlertDialogBuilder checkBoxStyle() {
            checkBox = true;
            return this;
        }

        /** Same as {@link #checkBoxStyle()}. */
        public AlertDialogBuilder setCheckboxStyle() {
            return checkBoxStyle();
        }

        public AlertDialogBuilder setCheckBoxText(int textRes) {
            checkBoxTextRes = textRes;
            return this;
        }

        /** Same as {@link #setCheckBoxText(int)}. */
        public AlertDialogBuilder setCheckboxText(int textRes) {
            return setCheckBoxText(textRes);
        }

        // ----- text field -----

        /**
         * Adds a text field under the message.
         */
        public AlertDialogBuilder withInput() {
            input = true;
            return this;
        }

        /** Same as {@link #withInput()}. */
        public AlertDialogBuilder inputMode() {
            return withInput();
        }

        /**
         * Keeps the text field to one line.
         */
        public AlertDialogBuilder singleLine() {
            singleLine = true;
            return this;
        }

        /** Same as {@link #singleLine()}. */
        public AlertDialogBuilder singleLineInput() {
            return singleLine();
        }

        /**
         * The text the field starts with.
         */
        public AlertDialogBuilder inputText(CharSequence text) {
            inputText = text;
            return this;
        }

        public AlertDialogBuilder setHint(CharSequence hint) {
            this.hint = hint;
            return this;
        }

        /**
         * Limits the field to that many characters.
         */
        public AlertDialogBuilder maxInputLength(int length) {
            maxInputLength = length;
            return this;
        }

        public AlertDialogBuilder setKeyListener(KeyListener keyListener) {
            this.keyListener = keyListener;
            return this;
        }

        public AlertDialogBuilder setFilters(InputFilter[] filters) {
            this.filters = filters;
            return this;
        }

        /**
         * Opens the soft keyboard when the dialog shows.
         */
        public AlertDialogBuilder setShowKeyboard(boolean show) {
            showKeyboard = show;
            return this;
        }

        // ----- lists -----

        /**
         * Shows the items of {@link #setItems(List)} as a single-choice list; the confirm button
         * reports the chosen one. The first item starts chosen.
         */
        public AlertDialogBuilder asListDialog() {
            if (checkedItem < 0) {
                checkedItem = 0;
            }
            return this;
        }

        public AlertDialogBuilder setItems(List<String> items) {
            this.items = items == null ? null : new ArrayList<>(items);
            return this;
        }

        /**
         * A single-choice list; tapping an item calls the listener with its position and leaves
         * the dialog open.
         *
         * @param checkedItem the item shown as chosen, or -1 for none
         */
        public AlertDialogBuilder singleChoiceItems(List<String> items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items == null ? null : new ArrayList<>(items);
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        /** Same as {@link #singleChoiceItems(List, int, DialogInterface.OnClickListener)}. */
        public AlertDialogBuilder choiceItems(List<String> items, int checkedItem, DialogInterface.OnClickListener listener) {
            return singleChoiceItems(items, checkedItem, listener);
        }

        // ----- dialog -----

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Same as {@link #setCancelable(boolean)}. */
        public AlertDialogBuilder cancelable(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public AlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

        public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        /**
         * Makes the dialog without showing it.
         */
        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context);
            final CharSequence titleText = titleRes != 0 ? context.getText(titleRes) : title;
            if (showTitle && titleText != null) {
                dialog.setTitle(titleText);
            } else if (warning) {
                dialog.setTitle(android.R.string.dialog_alert_title);
            }
            if (warning) {
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
            }
            final CharSequence messageText = messageRes != 0 ? context.getText(messageRes) : message;
            if (messageText != null) {
                dialog.setMessage(messageText);
            }

            final Parts parts = buildParts(dialog);
            if (parts.content != null) {
                dialog.setView(parts.content);
            }
            positive.apply(dialog, DialogInterface.BUTTON_POSITIVE, parts);
            negative.apply(dialog, DialogInterface.BUTTON_NEGATIVE, parts);
            neutral.apply(dialog, DialogInterface.BUTTON_NEUTRAL, parts);
            dialog.positiveButtonColor = positiveButtonColor;
            dialog.negativeButtonColor = negativeButtonColor;

            dialog.setCancelable(cancelable);
            if (canceledOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }
            if (showKeyboard) {
                final Window window = dialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
            return dialog;
        }

        /** Same as {@link #create()}. */
        public AlertDialog build() {
            return create();
        }

        /**
         * Makes the dialog and shows it.
         */
        public AlertDialog show() {
            final AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private Parts buildParts(final AlertDialog dialog) {
            final Parts parts = new Parts();
            if (layoutRes == 0 && items == null && !input && !checkBox) {
                return parts;
            }
            final float density = context.getResources().getDisplayMetrics().density;
            final int padding = Math.round(20 * density);
            final LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            parts.content = content;

            if (layoutRes != 0) {
                content.addView(LayoutInflater.from(context).inflate(layoutRes, content, false));
            }
            if (items != null) {
                final ListView list = new ListView(context);
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
                if (checkedItem >= 0 && checkedItem < items.size()) {
                    list.setItemChecked(checkedItem, true);
                    list.setSelection(checkedItem);
                }
                final DialogInterface.OnClickListener listener = itemListener;
                list.setOnItemClickListener((parent, view, position, id) -> {
                    if (listener != null) {
                        listener.onClick(dialog, position);
                    }
                });
                content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                parts.list = list;
            }
            if (input) {
                final EditText field = new EditText(context);
                if (singleLine) {
                    field.setSingleLine(true);
                }
                if (keyListener != null) {
                    field.setKeyListener(keyListener);
                }
                final List<InputFilter> allFilters = new ArrayList<>();
                if (filters != null) {
                    allFilters.addAll(Arrays.asList(filters));
                }
                if (maxInputLength > 0) {
                    allFilters.add(new InputFilter.LengthFilter(maxInputLength));
                }
                if (!allFilters.isEmpty()) {
                    field.setFilters(allFilters.toArray(new InputFilter[0]));
                }
                if (hint != null) {
                    field.setHint(hint);
                }
                if (inputText != null) {
                    field.setText(inputText);
                    field.setSelection(field.getText().length());
                }
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = padding;
                params.rightMargin = padding;
                content.addView(field, params);
                field.requestFocus();
                parts.field = field;
            }
            if (checkBox) {
                final CheckBox box = new CheckBox(context);
                if (checkBoxTextRes != 0) {
                    box.setText(checkBoxTextRes);
                }
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = padding;
                params.rightMargin = padding;
                content.addView(box, params);
                parts.checkBox = box;
            }
            return parts;
        }

        /**
         * The views the listeners read from when a button is pressed.
         */
        private static final class Parts {
            View content;
            ListView list;
            EditText field;
            CheckBox checkBox;
        }

        private static final class ItemConfirm implements DialogInterface.OnClickListener {
            final OnItemConfirmListener listener;

            ItemConfirm(OnItemConfirmListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm(dialog, which, null);
            }
        }

        private final class ButtonSpec {
            int textRes;
            CharSequence text;
            DialogInterface.OnClickListener listener;
            boolean set;

            void set(int textRes, CharSequence text, DialogInterface.OnClickListener listener) {
                this.textRes = textRes;
                this.text = text;
                this.listener = listener;
                this.set = true;
            }

            void apply(AlertDialog dialog, int which, final Parts parts) {
                if (!set) {
                    return;
                }
                final CharSequence label = textRes != 0 ? context.getText(textRes) : text;
                final DialogInterface.OnClickListener l = listener;
                dialog.setButton(which, label, (d, w) -> {
                    if (l instanceof CheckBoxListener) {
                        ((CheckBoxListener) l).onClick(d, w, parts.checkBox != null && parts.checkBox.isChecked());
                    } else if (l instanceof InputListener) {
                        ((InputListener) l).onInput(d, w, parts.field != null ? parts.field.getText().toString() : "");
                    } else if (l instanceof ItemConfirm) {
                        ((ItemConfirm) l).listener.onConfirm(d, w, chosenItem(parts));
                    } else if (l != null) {
                        l.onClick(d, w);
                    }
                });
            }

            private String chosenItem(Parts parts) {
                if (parts.list == null || items == null) {
                    return null;
                }
                final int position = parts.list.getCheckedItemPosition();
                return position >= 0 && position < items.size() ? items.get(position) : null;
            }
        }
    }
}
