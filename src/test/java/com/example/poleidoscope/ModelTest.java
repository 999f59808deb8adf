/*
 * Checks three pieces of the model: a Polynomial built from roots, complex division in
 * ComplexDouble, and how a CoordinateSystem maps screen pixels to the complex plane and back. The
 * tests borrow the withRoots and assertClose helpers from RecursiveTilingTest.
 */
package com.example.poleidoscope;

import static com.example.poleidoscope.RecursiveTilingTest.assertClose;
import static com.example.poleidoscope.RecursiveTilingTest.withRoots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The maths under the app: polynomials from their roots, complex division and the window's map.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    @Test
    public void polynomialCoefficientsEvaluationAndDerivativesAgreeWithRoots() {
        // (z-2)(z-3) = z² - 5z + 6, so coeff keeps the lowest degree first: 6 is the constant term
        // and -5 the linear term.
        Polynomial p = withRoots(new ComplexDouble(2), new ComplexDouble(3));
        assertClose(new ComplexDouble(6), p.coeff.get(0));
        assertClose(new ComplexDouble(-5), p.coeff.get(1));

        ComplexDouble[] roots = {new ComplexDouble(1, 1), new ComplexDouble(-2), new ComplexDouble(0.5, -3)};
        Polynomial added = withRoots(roots);
        Polynomial updated = new Polynomial();
        // These roots go straight into the list, so updateCoeff must run before coeff is read; the
        // result must match what addRoot builds.
        for (ComplexDouble root : roots) updated.roots.add(root);
        updated.updateCoeff();
        ComplexDouble z = new ComplexDouble(0.7, 0.4);
        for (int i = 0; i < 3; i++) assertClose(added.coeff.get(i), updated.coeff.get(i));
        assertClose(added.evalFromRootsAt(z), added.evalFromCoeffAt(z));

        // The first derivative against a central difference; the third is 3! and the fourth 0.
        double h = 1e-5;
        // A central difference has error of order h², well inside assertClose's 1e-4.
        ComplexDouble difference = added.evalFromRootsAt(z.add(h)).sub(added.evalFromRootsAt(z.sub(h))).div(2 * h);
        assertClose(difference, added.evalDerivAt(1, z));
        assertClose(new ComplexDouble(6), added.evalDerivAt(3, z));
        assertClose(new ComplexDouble(0), added.evalDerivAt(4, z));
    }

    @Test
    public void complexDivision() {
        ComplexDouble a = new ComplexDouble(1, 2), b = new ComplexDouble(3, 4);
        // (1+2i)(3-4i)/25 = (11+2i)/25 = 0.44+0.08i.
        assertClose(new ComplexDouble(0.44, 0.08), a.div(b));
        // div must leave its receiver unchanged, unlike divi below.
        assertClose(new ComplexDouble(1, 2), a);
        assertClose(new ComplexDouble(0.44, 0.08), a.divi(b));
        // Dividing an object by itself in place gives 1.
        assertClose(new ComplexDouble(1), b.divi(b));
        // Dividing by zero gives a non-finite result rather than an exception.
        ComplexDouble byZero = new ComplexDouble(1).div(new ComplexDouble(0));
        assertFalse(Double.isFinite(byZero.real));
    }

    @Test
    public void screenAndComplexRoundTrip() {
        // The y range spans 8 for an x span of 4, matching the 2:1 height-to-width ratio. It runs
        // downward from y0=2.
        CoordinateSystem window = new CoordinateSystem(1000, 2000, -1, 3);
        assertEquals(2, window.y0, 0);
        assertEquals(-6, window.y1, 0);
        // x = -1 + 250/1000·4 = 0 and y = 2 + 500/2000·(-8) = 0.
        ComplexDouble z = window.screenToCplx(250, 500);
        assertClose(new ComplexDouble(0, 0), z);
        assertEquals(250, window.CplxToX(z), 1e-3);
        assertEquals(500, window.CplxToY(z), 1e-3);
        // With only a size given, the screen centre maps to 0.
        assertClose(new ComplexDouble(0), new CoordinateSystem(1000, 2000).screenToCplx(500, 1000));
    }
}
