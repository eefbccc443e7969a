package io.prover.common.v1.auth;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import io.prover.common.pages.base.PageFragment;
import io.prover.common.v1.R;

/**
 * A simple {@link PageFragment} subclass.
 * Use the {@link SplashFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SplashFragment extends PageFragment<AuthPage> {

    public SplashFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @param page page to show
     * @return A new instance of fragment SplashFragment.
     */
    public static SplashFragment newInstance(@NonNull AuthPage page) {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_splash, container, false);
        ImageView logoSubtitle = root.findViewById(R.id.logoSubtitle);
        if (page.subtitleDrawableId != 0) logoSubtitle.setImageResource(page.subtitleDrawableId);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // in onResume.
        Handler handler = new Handler();
        // Each onResume posts another callback. The checks make a late callback do nothing unless
        // resumed is set and an activity is still attached.
        handler.postDelayed(() -> {
            FragmentActivity activity = getActivity();
            // null lets the activity pick the default page.
            if (resumed && activity != null) mListener.showPage(null);
        }, 1500);
    }
}
