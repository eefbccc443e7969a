/*
 * Pages are Parcelable so that PageFragment can carry one in its "page" argument.
 */
package io.prover.common.pages.base;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

/**
 * A page of a PageController: the fragment that shows it, or an intent for pages shown elsewhere.
 */
public interface IPage<E extends Enum<E>> extends Parcelable {
    /**
     * The intent that opens this page outside the current screen, or null.
     */
    Intent intent(Context context);

    /**
     * PageController shows the action bar's up arrow while this returns true for the current page.
     */
    boolean isHomeAsUp();

    /**
     * Called on every PageController.showPage, to fill the container.
     */
    Fragment makeFragment();
}
