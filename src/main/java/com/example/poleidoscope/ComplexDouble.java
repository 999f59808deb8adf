/*
 * Holds a complex number in public, mutable real and imaginary parts. Methods without a suffix
 * return a new object and leave this one unchanged. Methods ending in i overwrite this object and
 * return it, so calls can be chained. Adding or subtracting a double changes only the real part,
 * while multiplying or dividing by one scales both parts.
 */
package com.example.poleidoscope;

public class ComplexDouble {
    public double imag;
    public double real;

    public ComplexDouble() {
        real = 0;
        imag = 0;
    }

    public ComplexDouble(double realValue) {
        real = realValue;
        imag = 0;
    }

    public ComplexDouble(double realValue, double imagValue) {
        real = realValue;
        imag = imagValue;
    }

    public ComplexDouble(ComplexDouble z) {
        real = z.real;
        imag = z.imag;
    }


    public ComplexDouble add(ComplexDouble z) {
        return new ComplexDouble(real + z.real, imag + z.imag);
    }

    public ComplexDouble addi(ComplexDouble z) {
        real = real + z.real;
        imag = imag + z.imag;
        return this;
    }


    public ComplexDouble add(double r) {
        return new ComplexDouble(real + r, imag);
    }

    public ComplexDouble addi(double r) {
        real = real + r;
        return this;
    }


    public ComplexDouble sub(ComplexDouble z) {
        return new ComplexDouble(real - z.real, imag - z.imag);
    }

    public ComplexDouble subi(ComplexDouble z) {
        real = real - z.real;
        imag = imag - z.imag;
        return this;
    }


    public ComplexDouble sub(double r) {
        return new ComplexDouble(real - r, imag);
    }

    public ComplexDouble subi(double r) {
        real = real - r;
        return this;
    }


    // Multiplication
    public ComplexDouble mul(ComplexDouble z) {
        return new ComplexDouble(real * z.real - imag * z.imag, real * z.imag + imag * z.real);

    }

    public ComplexDouble muli(ComplexDouble z) {
        // Both parts are saved first because real is overwritten before imag is computed. For
        // example, (1+2i)(3+4i) gives real 3-8=-5 and imag 4+6=10.
        double a = real, b = imag, c = z.real, d = z.imag;
        real = a * c - b * d;
        imag = a * d + b * c;
        return this;
    }


    public ComplexDouble mul(double r) {
        return new ComplexDouble(real * r, r * imag);
    }

    /**
     * Multiplies real and imaginary part with r
     * @param r real multiplier
     */
    public ComplexDouble muli(double r) {
        real = real * r;
        imag = imag * r;
        return this;
    }


    public ComplexDouble div(ComplexDouble z) {
        double c = z.real, d = z.imag;
        // n is |z|^2, and the result is this times the conjugate of z over n. For example,
        // (1+2i)/(1+1i) gives n=2, real (1+2)/2=1.5 and imag (2-1)/2=0.5. A zero z makes n zero,
        // so double division yields NaN or infinite parts with no exception.
        double n = c * c + d * d;
        double a = real, b = imag;
        return new ComplexDouble((a * c + b * d) / n, (b * c - a * d) / n);
    }

    public ComplexDouble divi(ComplexDouble z) {
        double c = z.real, d = z.imag;
        double n = c * c + d * d;
        // a and b keep the old values, since imag still needs the real part after it is replaced.
        double a = real, b = imag;
        real = (a * c + b * d) / n;
        imag = (b * c - a * d) / n;
        return this;
    }


    public ComplexDouble div(double r) {
        return new ComplexDouble(real / r, imag / r);
    }

    public ComplexDouble divi(double r) {
        real = real / r;
        imag = imag / r;
        return this;
    }



    @Override
    public String toString() {
        return "( " + real + ", " + imag + " )";
    }

    /**
     *
     * @return |Re z| + |Im z|
     */
    public double manhattanAbs() {
        return Math.abs(real) + Math.abs(imag);
    }

    /**
     *
     * @return |z|
     */
    public double abs() {
        return Math.sqrt(real * real + imag * imag);
    }

    /**
     *
     * @return |z|^2
     */
    public double absSquared() {
        // Equals abs() squared without the square root.
        return real * real + imag * imag;
    }


}
