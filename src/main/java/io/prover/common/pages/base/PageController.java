/*
 * showPage asks the subclass whether to clear the back stack and whether to stack the change, puts
 * a fragment made by the page into the container, and sets the up arrow from the page. The current
 * page is taken from the fragment now in the container, so it can be null.
 */
package io.prover.common.pages.base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows pages as fragments in one container of the activity; subclasses decide the default page
 * and the back stack.
 */
public abstract class PageController<E extends Enum<E>, P extends IPage<E>> {
    protected final AppCompatActivity activity;
    private final int containerId;

    public PageController(AppCompatActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }

    public abstract P getDefaultPage();

    protected abstract boolean shouldClearBackstack(P current, P nextPage);

    protected abstract boolean shouldAddToBackstack(P current, P nextPage);

    /**
     * The page of the fragment in the container, or null.
     */
    @SuppressWarnings("unchecked")
    private P getCurrentPage() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(containerId);
        // Null when the container is empty and when it holds a fragment that is not a
        // PageFragment; both policies must therefore accept a null current.
        return fragment instanceof PageFragment ? (P) ((PageFragment<?>) fragment).page : null;
    }

    public void showPage(P page) {
        FragmentManager manager = activity.getSupportFragmentManager();
        P current = getCurrentPage();
        if (shouldClearBackstack(current, page)) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and does so at once,
            // before the new transaction begins.
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = manager.beginTransaction().replace(containerId, page.makeFragment());
        if (shouldAddToBackstack(current, page)) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // Runs the commit now, so the next getCurrentPage already sees the new page.
        manager.executePendingTransactions();

        ActionBar actionBar = activity.getSupportActionBar();
        // Skipped when the activity has no action bar.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(page.isHomeAsUp());
    }
}
