/*
 * Inflates the referrals layout and wires its list, divider and pull-to-refresh to a
 * ReferralsRecyclerViewAdapter. The adapter gets two callbacks: one that logs out, and one that
 * stops the refresh spinner when it is done. Logging out goes through AuthManager and then
 * relaunches the app's own launch activity in a cleared task.
 */
package io.prover.common.v1.prefs.referals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.prover.common.v1.R;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.utils.DividerFilterItemDecoration;

/**
 * The referrals list, which pulling down reloads. Logging out ends the session and starts the app
 * again, at its sign-in.
 */
public class ReferralsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_referrals, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipeRefresh);
        RecyclerView list = view.findViewById(R.id.list);
        Context context = view.getContext();

        // The second callback is how the adapter ends the spinner that a pull started; without it
        // the spinner would keep showing.
        ReferralsRecyclerViewAdapter adapter = new ReferralsRecyclerViewAdapter(context, view, this::logout,
                () -> swipeRefresh.setRefreshing(false));
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        DividerFilterItemDecoration divider = new DividerFilterItemDecoration(context, LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(context, R.drawable.buy_item_divider));
        list.addItemDecoration(divider);
        // A pull only calls the adapter's refresh; the adapter must then call the stop callback
        // above.
        swipeRefresh.setOnRefreshListener(adapter::refresh);
    }

    private void logout(View view) {
        Context context = view.getContext();
        // The session is ended before the relaunch, so the new task starts logged out.
        AuthManager.getInstance(context).logout();
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK with NEW_TASK drops every activity of the current task, so Back can't return
        // to the logged-in screens.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(start);
    }
}
