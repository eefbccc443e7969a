/*
 * page is read from the arguments in onCreate, so it is null before then; mListener exists only
 * between onAttach and onDetach.
 */
package io.prover.common.pages.base;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * A fragment that shows the page in its "page" argument and asks its activity, the
 * IFragmentInteractionListener, for other pages.
 */
public abstract class PageFragment<P extends IPage<?>> extends Fragment {
    protected P page;
    protected IFragmentInteractionListener<P> mListener;
    protected boolean resumed;

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // IFragmentInteractionListener.
        mListener = (IFragmentInteractionListener<P>) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = requireArguments().getParcelable("page");
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only between onResume and onPause.
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    protected void showPage(P page, Context context) {
        // Does nothing while the fragment is detached; context is unused.
        if (mListener != null) mListener.showPage(page);
    }
}
