/*
 * Holds the preferences key for each user's saved purchase update offset.
 */
package com.galnenia.amazon;

public class Constants {

	protected static String SHARED_PREFERENCES_KEY_OFFSET = "offset";

}
