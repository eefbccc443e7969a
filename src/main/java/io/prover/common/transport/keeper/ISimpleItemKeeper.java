/*
 * A keeper of one T value that can be read, cleared, checked for staleness, requested with a
 * forceApi flag, and observed.
 */
package io.prover.common.transport.keeper;

public interface ISimpleItemKeeper<T> {
    T getValue();

    void clear();

    boolean isOutdated();

    void requestValue(final ISimpleGetObjectCallback<T> callback, boolean forceApi);

    void addListener(final ISimpleGetObjectCallback<T> listener);

    void removeListener(final ISimpleGetObjectCallback<T> listener);
}
