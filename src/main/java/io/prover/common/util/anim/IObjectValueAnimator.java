/*
 * Contract for values driven by a fraction: set a target first, then apply fractions running from
 * 0 to 1.
 */
package io.prover.common.util.anim;

public interface IObjectValueAnimator<T> {
	void setTargetValue(T target);
	void applyFraction(float fraction);
	boolean isSourceDiffersFromTarget();
}
