/*
 * Builds a full-screen list of the signed-in BA's customers in code, with a centered spinner and
 * message over it, and opens the calling history of the customer whose row is tapped. Once the
 * view exists, loadCustomers asks the server for the list, and its callbacks pass the answer
 * through runOnUi to showCustomers or showMessage on the UI thread. showCustomers refills the
 * shared customers list and tells the adapter, which reads that list by position to bind each row.
 * A customer is handed to the history screen as URL-encoded JSON in an intent extra.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.gson.Gson;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The BA's customers, the people who called this BA. Choosing one opens the history of calls with
 * that customer.
 */
public class CustomerListFragment extends Fragment {
    /**
     * Log tag for failures of the list request and of encoding a customer.
     */
    private static final String TAG = "CustomerListFragment";

    /**
     * The adapter reads this list by position; only showCustomers changes it, on the UI thread,
     * and it calls notifyDataSetChanged right after, so the adapter's count never lags the list.
     */
    private final List<DoNetworkUser.CustomerInfo> customers = new ArrayList<>();
    /**
     * Created once with the fragment, so the same adapter and its data are attached to each new
     * RecyclerView that onCreateView builds.
     */
    private final CustomerAdapter adapter = new CustomerAdapter();
    /**
     * Set in onCreateView; loadCustomers, showCustomers and showMessage touch these views and so
     * must run only after the view is created.
     */
    private ProgressBar progress;
    private TextView messageView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code: a FrameLayout stacks the list, the spinner and the message
        // so the last two sit centered over the list.
        final FrameLayout root = new FrameLayout(inflater.getContext());

        final RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A new ProgressBar is visible, so the spinner shows from the first frame until a result
        // or a message hides it.
        progress = new ProgressBar(inflater.getContext());
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        messageView = new TextView(inflater.getContext());
        messageView.setGravity(Gravity.CENTER);
        // Hidden until showMessage has text to show.
        messageView.setVisibility(View.GONE);
        root.addView(messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here rather than in onCreate because it uses progress and messageView,
        // which exist only now; it runs again each time the view is recreated.
        loadCustomers();
    }

    private void loadCustomers() {
        // Without a signed-in user id there is nothing to ask for; the login prompt is shown and
        // showMessage hides the spinner.
        final Long userId = AccountManager.getUserId();
        if (userId == null) {
            showMessage(R.string.login_for_one_to_one_service);
            return;
        }
        // A reload shows the spinner again and hides any message left from an earlier attempt.
        progress.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        DoNetworkUser.listCustomer(userId, AccountManager.getAccountToken())
                .then(new PromisedTask.TaskCallback<DoNetworkUser.Result<List<DoNetworkUser.CustomerInfo>>>() {
                    @Override
                    protected void onDone(DoNetworkUser.Result<List<DoNetworkUser.CustomerInfo>> result) {
                        // A null result is passed on as null, which showCustomers treats as an
                        // empty list and answers with the no-item text.
                        runOnUi(() -> showCustomers(result != null ? result.getResults() : null));
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        Log.e(TAG, "listCustomer failed: " + error);
                        // The failure is only logged and shown; no retry is scheduled.
                        runOnUi(() -> showMessage(R.string.unable_to_load_please_try_again));
                    }
                });
    }

    /**
     * The action is dropped when the activity is gone or finishing or the fragment is detached, so
     * a late network answer does not reach views of a screen already left; the check runs when the
     * action is posted, not when it runs.
     */
    private void runOnUi(Runnable action) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && isAdded()) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Clearing first makes a reload replace the rows instead of adding to them: an answer with 3
     * customers gives 3 rows, while null or an empty answer gives 0 rows and the no-item text.
     */
    private void showCustomers(List<DoNetworkUser.CustomerInfo> result) {
        progress.setVisibility(View.GONE);
        customers.clear();
        if (result != null) {
            customers.addAll(result);
        }
        adapter.notifyDataSetChanged();
        if (customers.isEmpty()) {
            showMessage(R.string.history_no_item_for_ba);
        }
    }

    private void showMessage(int text) {
        progress.setVisibility(View.GONE);
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * The customer travels as Gson JSON that is then URL-encoded as UTF-8 under the key
     * CustomerInfo, so a reader of the extra has to URL-decode it before parsing the JSON.
     */
    private void openHistory(DoNetworkUser.CustomerInfo customer) {
        final Intent intent = new Intent(getActivity(), CallingHistoryActivity.class);
        try {
            intent.putExtra("CustomerInfo", URLEncoder.encode(new Gson().toJson(customer), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "encode customer", e);
            return;
        }
        startActivity(intent);
    }

    /** Back leaves the list for the screen it was opened from. */
    public void goBack() {
        // getActivity is null once the fragment is detached; then the call does nothing.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Not static, so it reads the fragment's customers list and can call openHistory.
     */
    private final class CustomerAdapter extends RecyclerView.Adapter<CustomerHolder> {
        @Override
        public CustomerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CustomerHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull CustomerHolder holder, int position) {
            // The position indexes customers directly, which holds because getItemCount returns
            // the size of that same list.
            final DoNetworkUser.CustomerInfo customer = customers.get(position);
            final DoNetworkUser.UserInfo user = customer.getUserInfo();
            // Without user info the row shows the customer id as text instead of a name.
            holder.name.setText(user != null ? user.getDisplayName() : String.valueOf(customer.getCustomerId()));
            final String avatar = user != null ? user.getAvatarUrl() : null;
            if (!TextUtils.isEmpty(avatar)) {
                Glide.with(holder.avatar).load(avatar).into(holder.avatar);
            } else {
                // Rows are recycled, so the Glide request started for an earlier customer is
                // cleared; without it, that image could still load into this row.
                Glide.with(holder.avatar).clear(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }
            // The listener is replaced on each bind, so a tap opens the customer bound last to
            // this row.
            holder.itemView.setOnClickListener(v -> openHistory(customer));
        }

        @Override
        public int getItemCount() {
            return customers.size();
        }
    }

    /**
     * The row is built in code, with no layout file: a 48 dp avatar followed by the name.
     */
    private static final class CustomerHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;

        CustomerHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            final LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding of 12 dp is used on all four sides of the row and to the left of the name.
            final int padding = dp(parent, 12);
            row.setPadding(padding, padding, padding, padding);
            avatar = new ImageView(parent.getContext());
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(avatar, new LinearLayout.LayoutParams(dp(parent, 48), dp(parent, 48)));
            name = new TextView(parent.getContext());
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setPadding(padding, 0, 0, 0);
            // Zero width with weight 1 lets the name take all width left after the avatar and
            // padding.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        private static int dp(View view, int value) {
            // Converts dp to whole pixels for this screen: at density 2.0, 12 dp gives 24 px and
            // 48 dp gives 96 px.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics()));
        }
    }
}
