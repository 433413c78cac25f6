/*
 * Wraps the platform MediaController; hide only delegates, so behavior is unchanged.
 */
package com.evteren;

import android.content.Context;
import android.widget.MediaController;

public class AppsBuilderMediaController extends MediaController {

	public AppsBuilderMediaController(Context context) {
		super(context);
		
	}
	
	@Override
	public void hide(){
		super.hide();
	}
}
