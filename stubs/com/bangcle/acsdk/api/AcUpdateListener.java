// Small working replacement for the anti-cheat SDK, which no registry serves.
package com.bangcle.acsdk.api;

public interface AcUpdateListener {
	void updateComplete(int status, String details);
}
