// Small working replacement for the speed-hack scanner, which no registry serves.
package com.launch.plugin;

public class JsItem {
	public String pkgName;

	public JsItem(String pkgName) {
		this.pkgName = pkgName;
	}
}
