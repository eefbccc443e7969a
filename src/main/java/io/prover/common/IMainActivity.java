/*
 * Gives access to the activity's controller, typed to a RootModel subclass.
 */
package io.prover.common;

import io.prover.common.model.RootModel;

public interface IMainActivity<T extends RootModel> {
    T getController();
}
