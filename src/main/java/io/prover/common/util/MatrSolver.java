/*
 * Solves the 2×2 linear system a1·x0 + b1·x1 = c1, a2·x0 + b2·x1 = c2 by Cramer's rule and leaves
 * the answer in x0 and x1.
 */
package io.prover.common.util;

public class MatrSolver {
    public double x0;
    public double x1;

    public void solve(final double a1, final double b1, final double c1, final double a2, final double b2, final double c2){
        // For example 1,1,3 and 1,−1,1 give det −2, x0 2 and x1 1; a det of zero gives infinite or
        // NaN results.
        final double det = a1 * b2 - b1 * a2;
        x0 = (c1 * b2 - b1 * c2) / det;
        x1 = (a1 * c2 - c1 * a2) / det;
    }

    /**
     * The same as above but computed in float precision before being widened into the double
     * fields.
     */
    public void solve(final float a1, final float b1, final float c1, final float a2, final float b2, final float c2){
        final float det = a1 * b2 - b1 * a2;
        x0 = (c1 * b2 - b1 * c2) / det;
        x1 = (a1 * c2 - c1 * a2) / det;
    }
}
