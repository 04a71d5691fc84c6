/* Stand-in for the maker's UI widget library: DialogBackListener, told when the back key is pressed on a dialog. */
package w.dialogs;

/**
 * A {@link BackPressListener} for a dialog.
 */
public interface DialogBackListener extends BackPressListener {
}
