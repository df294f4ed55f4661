package com.mivorio.dev19570.app221280;

import java.lang.reflect.Array;

public final class HashCodeUtil {

	/**
	 * Objects, including nulls. Arrays are hashed element by element.
	 */
	public static int hashObject(int aSeed, Object aObject) {
		// The seed makes the result depend on order, so equal elements in another order hash
		// differently.
		int result = aSeed;
		if (aObject == null) {
			// Null adds 0, so null and an object whose hash is 0 give the same result.
			result = combine(result, 0);
		} else if (!isArray(aObject)) {
			result = combine(result, aObject.hashCode());
		} else {
			// Nested arrays are walked recursively; an empty array returns the seed unchanged.
			int length = Array.getLength(aObject);
			for (int idx = 0; idx < length; ++idx) {
				Object item = Array.get(aObject, idx);
				// recursive call
				result = hashObject(result, item);
			}
		}
		return result;
	}

	/// PRIVATE ///
	private static boolean isArray(Object aObject) {
		return aObject.getClass().isArray();
	}

	/**
	 * Combines a seed with a value, multiplying the seed by 37.
	 */
	public static int combine(int aSeed, int aInt) {
		// E.g. seed 17 and value 5 give 37*17+5 = 634; overflow wraps silently.
		return 37 * aSeed + aInt;
	}
}
