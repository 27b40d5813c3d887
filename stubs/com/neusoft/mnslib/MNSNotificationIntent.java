/*
 * Stand-in for the MNS push library (com.neusoft.mnslib), written for this project from its
 * callers: a notification in the library's built-in form.
 */
package com.neusoft.mnslib;

/**
 * A built-in notification: title and text to post.
 */
public class MNSNotificationIntent {

	final String mTitle;

	final String mText;

	MNSNotificationIntent(String title, String text) {
		mTitle = title;
		mText = text;
	}
}
