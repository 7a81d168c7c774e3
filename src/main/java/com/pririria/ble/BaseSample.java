/*
 * Empty abstract base type; SampleList holds its samples through this type.
 */
package com.pririria.ble;

abstract class BaseSample {

	BaseSample() {
		super();
	}
}
