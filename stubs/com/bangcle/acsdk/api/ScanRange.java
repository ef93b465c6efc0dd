// Small working replacement for the anti-cheat SDK, which no registry serves.
package com.bangcle.acsdk.api;

public enum ScanRange {
	/** Packages the user installed, not the system's own. */
	THIRD
}
