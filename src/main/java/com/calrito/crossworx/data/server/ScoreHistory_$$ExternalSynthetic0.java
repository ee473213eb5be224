/*
 * An empty public class with no fields or methods, adding no behaviour.
 */
package com.calrito.crossworx.data.server;

public class ScoreHistory_$$ExternalSynthetic0 {

}
