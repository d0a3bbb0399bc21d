package com.telbeza.chess;

public class ArrayUtils {
	/**
	 * Returns the index of value in array, or 0 when it is absent, so a spinner given the result
	 * always gets a valid selection.
	 */
	public static int indexOf(String[] array, String value) {
		// A null value gives 0; a null element throws NullPointerException.
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value))
				return i;
		}
		return 0;
	}
}
