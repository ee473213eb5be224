/*
 * An empty public class that declares no fields or methods, holding no state.
 */
package com.calrito.crossworx.data;

public class CrosswordContainer_$$ExternalSynthetic0 {

}
