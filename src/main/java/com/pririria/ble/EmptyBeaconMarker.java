/*
 * Declares a package-private class with no fields or methods.
 */
package com.pririria.ble;

class EmptyBeaconMarker {
}
