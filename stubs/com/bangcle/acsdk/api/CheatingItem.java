// Small working replacement for the anti-cheat SDK, which no registry serves.
package com.bangcle.acsdk.api;

public class CheatingItem {
	public String apkName;
	public String pkgName;

	public CheatingItem(String apkName, String pkgName) {
		this.apkName = apkName;
		this.pkgName = pkgName;
	}
}
