// Stand-in for the Amazon in-app purchasing SDK (billing and sign-in service); no registry serves it.
// An offset is the position in the signed-in user's purchase history that the next update
// request starts from.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("0");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	public static Offset fromString(String value) {
		return new Offset(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
