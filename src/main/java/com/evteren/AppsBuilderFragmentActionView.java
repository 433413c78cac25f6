/*
 * Feed fragment that loads and lists nothing: its init is empty, and once the activity is created
 * it opens the "uri" argument with an ACTION_VIEW intent, adding "sms_body" for the "sms" itype,
 * and shows "Intent launched" in the progress area.
 */
package com.evteren;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppsBuilderFragmentActionView extends AppsBuilderFragmentFeed {
	
	   @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			view = super.onCreateView(inflater, container, savedInstanceState);
			return view;
	   }
	
	   @Override
	   public void init() {
		   
	   }

	   @Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// An empty uri skips the launch entirely; the argument must be present, since equals
			// is called on it.
			if (!getArguments().getString("uri").equals("")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(getArguments().getString("uri"));
				String itype = getArguments().getString("itype");
				if (itype != null && itype.equalsIgnoreCase("sms")) {
					intent.putExtra("sms_body", getArguments().getString("sms_body")); 
				}
				progressBar.setVisibility(View.INVISIBLE);
				progressMessage.setText("Intent launched"); 
				intent.setData(uri);
				startActivity(intent);
			}
		}
}
