package io.prover.common.pages.base;

/**
 * What a page fragment asks of its activity.
 */
public interface IFragmentInteractionListener<P> {
    /**
     * Shows the page; null asks for the activity's default page.
     */
    void showPage(P page);

    /**
     * Leaves the current page.
     */
    void closeFragment();
}
