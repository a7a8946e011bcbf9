/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, from the JPEG codec of JDK 6 that later
 * JDKs removed. Own code; only the members this project calls.
 */
package com.sun.image.codec.jpeg;

/**
 * Quality and JFIF density for an encode.
 */
public class JPEGEncodeParam {
	public static final int DENSITY_UNIT_DOTS_INCH = 1;

	int densityUnit;
	int xDensity = 1;
	int yDensity = 1;
	float quality = 0.75f;

	public void setDensityUnit(int unit) {
		densityUnit = unit;
	}

	public void setXDensity(int density) {
		xDensity = density;
	}

	public void setYDensity(int density) {
		yDensity = density;
	}

	/**
	 * Quality from 0 to 1. The second argument chose the codec's baseline tables; ImageIO picks
	 * its own tables, so it is not used.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
