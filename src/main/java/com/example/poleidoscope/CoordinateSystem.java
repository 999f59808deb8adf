package com.example.poleidoscope;

import android.util.Log;

/**
 * Maps between screen pixels (origin top left, y growing downwards) and the part of the complex
 * plane shown in the view.
 */
public class CoordinateSystem {
    /**
     * width of application screen
     */
    public float width;

    /**
     * height of application screen
     */
    public float height;

    /**
     * displayed x-axis ranges from x0...x1
     */
    public float x0, x1;

    /**
     * displayed y-axis ranges from y0...y1
     */
    public float y0, y1;


    /**
     * Sets up a coordinate system whose real axis runs from -1 to 1 in the view.
     * The range of the imaginary part is correctly scaled so that the aspect ratio remains the same.
     * @param width width of application screen
     * @param height height of application screen
     */
    public CoordinateSystem(float width, float height) {
        this.width = width;
        this.height = height;
        x0 = -1.0f;
        x1 = 1.0f;
        // The y range is the x range scaled by height/width, so one unit has the same pixel length
        // on both axes. The sign flip puts larger imaginary parts at the top. For a 1000x2000
        // screen, y runs from 2 down to -2.
        y0 = - (height / width) * (-1.0f);
        y1 = - (height / width) * (1.0f);
        Log.i("CoordinateSystem", "Coordinate system for screen with width " + this.width + " and height " + this.height + " set up");
        Log.i("CoordinateSystem", "View comprises the ranges " + x0 + " to " + x1 + " and " + y0 + " to " + y1);

    }

    /**
     * Sets up a coordinate system explicitly.
     * @param width width of application screen
     * @param height height of application screen
     * @param x0 left end value on real axis
     * @param x1 right end value on real axis
     */
    public CoordinateSystem(float width, float height, float x0, float x1) {
        this.width = width;
        this.height = height;
        this.x0 = x0;
        this.x1 = x1;
        // The imaginary range is tied to the real range, not centred on its own. For x0 = -1, x1 =
        // 3 and a height twice the width, y runs from 2 down to -6.
        y0 = - (height / width) * (x0);
        y1 = - (height / width) * (x1);
        Log.i("CoordinateSystem", "Coordinate system for screen with width " + this.width + " and height " + this.height + " set up");
        Log.i("CoordinateSystem", "View comprises the ranges " + this.x0 + " to " + this.x1 + " and " + y0 + " to " + y1);
    }

    /**
     * Turns screen coordinates (origin at top left corner) into cartesian coordinates.
     * @param x x value of screen coordinate
     * @param y y value of screen coordinate
     * @return ComplexDouble object with appropriate real and imaginary parts
     */
    public ComplexDouble screenToCplx(float x, float y) {
        // Linear map. x = width/2 gives the real part (x0+x1)/2. A width or height of zero gives
        // infinite or NaN parts.
        return new ComplexDouble((double) x0 + x * (x1 - x0) / width, (double) y0 + y * (y1 - y0) / height);
    }

    /**
     * Turns x coordinate of complex number into x screen coordinate
     * @param z complex number
     * @return x screen coordinate
     */
    public float CplxToX(ComplexDouble z) {
        // Inverse of screenToCplx. If x1 equals x0 this divides by zero.
        return (float) (width *  (z.real - x0) / (x1 - x0));
    }
    /**
     * Turns y coordinate of complex number into y screen coordinate
     * @param z complex number
     * @return y screen coordinate
     */
    public float CplxToY(ComplexDouble z) {
        return (float) (height *  (z.imag - y0) / (y1 - y0));
    }

}
