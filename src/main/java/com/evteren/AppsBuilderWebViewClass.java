/*
 * WebView subclass whose only addition is an onSavePassword method that always returns false; both
 * constructors just pass through to WebView.
 */
package com.evteren;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AppsBuilderWebViewClass extends WebView {

	public AppsBuilderWebViewClass(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppsBuilderWebViewClass(Context context) {
		super(context);
	}

	boolean onSavePassword(String schemePlusHost, String username, String password, Message resumeMsg) {
		return false;
	}
}
