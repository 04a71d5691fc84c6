/* Stand-in for the maker's UI widget library: BackPressListener, told when the back key is pressed. */
package widget.dialogs;

public interface BackPressListener {
    /**
     * @return true when the back press was handled here and should go no further
     */
    boolean onBackPressed();
}
