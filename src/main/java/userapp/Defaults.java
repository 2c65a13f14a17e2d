/*
 * Holds one shared integer constant, BASE_INDEX, set to zero.
 */
package userapp;

public class Defaults {
	public static final int BASE_INDEX = 0;
}
