package com.evteren.ViewLibrary;

public class Cubic implements Easing {
	/**
	 * Easing for going out
	 * */
	public double easeOut(double t, double b, double c, double d) {
		return c*((t=t/d-1)*t*t + 1) + b;
	}

	/**
	 * Easing for going in
	 * */
	public double easeIn(double t, double b, double c, double d) {
		return c*(t/=d)*t*t + b;
	}
	
	/**
	 * Easing for going in and out
	 * */
	public double easeInOut(double t, double b, double c, double d) {
		if ((t/=d/2) < 1) return c/2*t*t*t + b;
		return c/2*((t-=2)*t*t + 2) + b;
	}
}
