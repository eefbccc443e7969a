/*
 * HelpFragment reads both drawables from its page; a subtitle id of 0 means no subtitle image is
 * set.
 */
package io.prover.common.help;

import io.prover.common.pages.base.IPage;

/**
 * A page that can show the tutorial, under its title and subtitle art.
 */
public interface IHelpPage<E extends Enum<E>> extends IPage<E> {
    int getTitleDrawableId();

    int getSubtitleDrawableId();
}
