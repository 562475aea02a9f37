/*
 * Declares an empty final class in this package.
 */
package com.sydelix.advertise;

public final class Manifest {

}
