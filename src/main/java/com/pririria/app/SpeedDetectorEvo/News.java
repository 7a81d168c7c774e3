/*
 * Plain holder of two string arrays, oil and news, with no methods.
 */
package com.pririria.app.SpeedDetectorEvo;

public class News {
	String [] oil;
	String [] news;
}
