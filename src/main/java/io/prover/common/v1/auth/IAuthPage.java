/*
 * Page contract adding title and subtitle drawable ids for auth screens.
 */
package io.prover.common.v1.auth;

import io.prover.common.pages.base.IPage;

public interface IAuthPage<E extends Enum<E>> extends IPage<E> {
    int getTitleDrawableId();

    int getSubtitleDrawableId();
}
