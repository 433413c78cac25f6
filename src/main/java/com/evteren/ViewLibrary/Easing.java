/*
 * Declares ease-out, ease-in and ease-in-out curves over four doubles; Cubic implements them with
 * cubic polynomials.
 */
package com.evteren.ViewLibrary;

public interface Easing{
	public double easeOut(double t, double b, double c, double d);
	public double easeIn(double t, double b, double c, double d);
	public double easeInOut(double t, double b, double c, double d);
}
