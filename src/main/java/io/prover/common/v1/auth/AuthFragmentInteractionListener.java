/*
 * Package-private listener type tying fragment interaction callbacks to authentication pages.
 */
package io.prover.common.v1.auth;

import io.prover.common.pages.base.IFragmentInteractionListener;

interface AuthFragmentInteractionListener extends IFragmentInteractionListener<AuthPage> {
}
