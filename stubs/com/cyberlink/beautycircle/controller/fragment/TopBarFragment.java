/* Stand-in for the maker's social-network library: the top bar of the community pages, built
 * in code: a back button, a title, a search box (hidden by default) and a right button. The
 * app's own pages/librarypicker/TopBarFragment is a different bar (library picker). */
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

public class TopBarFragment extends Fragment {

    public enum ButtonType {
        DEFAULT
    }

    public interface TopBarListener {
        void onLeftBtnClick();

        void onSearchTextChange(String text);

        void onSearchFocusChange(View view, boolean hasFocus);

        String onSearchSubmit(String text);

        void onSearchClear();

        void onRightBtnClick(View v);

        void onRightSubBtnClick(View v);

        void onTitleClick();
    }

    private final CopyOnWriteArrayList<TopBarListener> listeners = new CopyOnWriteArrayList<>();
    private TextView leftButton;
    private TextView titleView;
    private EditText searchBox;
    private TextView rightButton;
    private TextView rightSubButton;
    private String title = "";
    private String searchText = "";
    private boolean searchVisible;
    private int leftButtonType = 1;
    private int topBarMode;

    public void addListener(TopBarListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TopBarListener listener) {
        listeners.remove(listener);
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    /** 0 hides the back button; any other value shows it. */
    public void setLeftBtn(int type) {
        leftButtonType = type;
        if (leftButton != null) {
            leftButton.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /** Hides the right buttons. */
    public void resetButtons() {
        if (rightButton != null) {
            rightButton.setVisibility(View.GONE);
            rightSubButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the buttons. Integer.MIN_VALUE for the left button keeps it as it is; 0 for a right
     * button hides it, any other value is a string resource for its text.
     */
    public void setButtons(int leftType, ButtonType type, int rightText, int rightSubText) {
        if (leftType != Integer.MIN_VALUE) {
            setLeftBtn(leftType);
        }
        if (rightButton != null) {
            showButton(rightButton, rightText);
            showButton(rightSubButton, rightSubText);
        }
    }

    private static void showButton(TextView button, int text) {
        if (text == 0) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    /** Shows or hides the search box and returns it (null before the view exists). */
    public View setSearchBoxVisible(boolean visible) {
        searchVisible = visible;
        if (searchBox != null) {
            searchBox.setVisibility(visible ? View.VISIBLE : View.GONE);
            titleView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        return searchBox;
    }

    public void setSearchText(String text) {
        searchText = text != null ? text : "";
        if (searchBox != null) {
            searchBox.setText(searchText);
        }
    }

    /** The bar's display mode, as the page sets it. */
    public void setTopBarMode(int mode) {
        topBarMode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        leftButton = new TextView(inflater.getContext());
        leftButton.setText("<");
        leftButton.setPadding(32, 24, 32, 24);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (TopBarListener l : listeners) {
                    l.onLeftBtnClick();
                }
            }
        });

        titleView = new TextView(inflater.getContext());
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (TopBarListener l : listeners) {
                    l.onTitleClick();
                }
            }
        });

        searchBox = new EditText(inflater.getContext());
        searchBox.setSingleLine(true);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                for (TopBarListener l : listeners) {
                    if (text.isEmpty()) {
                        l.onSearchClear();
                    } else {
                        l.onSearchTextChange(text);
                    }
                }
            }
        });
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                for (TopBarListener l : listeners) {
                    l.onSearchFocusChange(v, hasFocus);
                }
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = v.getText().toString();
                for (TopBarListener l : listeners) {
                    l.onSearchSubmit(text);
                }
                return true;
            }
        });

        rightButton = new TextView(inflater.getContext());
        rightButton.setPadding(32, 24, 32, 24);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (TopBarListener l : listeners) {
                    l.onRightBtnClick(v);
                }
            }
        });
        rightSubButton = new TextView(inflater.getContext());
        rightSubButton.setPadding(32, 24, 32, 24);
        rightSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (TopBarListener l : listeners) {
                    l.onRightSubBtnClick(v);
                }
            }
        });

        bar.addView(leftButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(searchBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(rightSubButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(rightButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView.setText(title);
        searchBox.setText(searchText);
        setLeftBtn(leftButtonType);
        resetButtons();
        setSearchBoxVisible(searchVisible);
        return bar;
    }
}
