/*
 * Pulls video sources and a title out of an HTML string by walking it with an XmlPullParser as
 * soon as the object is constructed. It collects the src attribute of each source tag met while a
 * video element is open, and takes the text of an h3 as the title. getVideoUrls reorders the
 * collected URLs on every call so that the file extension decides the slot.
 */
package com.evteren.XmlLibrary;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlVideoParser {
	
	private String htmlToParse;
	private ArrayList<String> videoUrls;
	private String videoTitle;
	private final String LOG_TAG="HtmlVideoParser";
	
	/**
	 * True between a video start tag and its end tag; only then are source tags collected.
	 */
	private boolean video=false;

	public HtmlVideoParser(String html){
		htmlToParse=html;
		videoUrls=new ArrayList<String>();
		this.parse();
	}
	public String getVideoTitle(){
		return videoTitle;
	}
	
	public String[] getVideoUrls(){
		return this.ordina();
	}
	
	// slot 0 holds the .mp4 url, slot 1 the .3gp url, the others follow
	private String[] ordina(){
		String[] ordinati;
		
		// Keeps at least two slots so indexes 0 and 1 exist even with zero or one URL; with none,
		// both come back null.
		if(videoUrls.size()>1)
			ordinati=new String[videoUrls.size()];
		else ordinati=new String[2];
		int cont=2;
		for(String url : videoUrls){
			if(url.endsWith(".mp4"))
				ordinati[0]=url;
			else if(url.endsWith(".3gp"))
				ordinati[1]=url;
			else {
				// Grows the array by one when another URL needs a slot; e.g. [a.webm, b.mp4] gives
				// length 2, b.mp4 goes to slot 0, then a.webm grows it to 3, giving [b.mp4, null,
				// a.webm].
				if(cont>=ordinati.length)
					ordinati=Arrays.copyOf(ordinati, cont+1);
				ordinati[cont++]=url;
			}
		}
		
		return ordinati;
	}

	private boolean parse(){
	
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(htmlToParse));
			
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				 case XmlPullParser.START_DOCUMENT:
					 break;

				 case XmlPullParser.START_TAG:
			            String tag = xpp.getName();

			            if (tag.equals("video"))
			            	video=true;
			            else if(tag.equals("source")){
			            	if(video){
			            		for(int i=0; i<xpp.getAttributeCount(); i++){
			            			if(xpp.getAttributeName(i).equals("src"))
			            				videoUrls.add(xpp.getAttributeValue(i));
			            		}
			            	}
			            }
			            else if(tag.equals("h3"))
			            	videoTitle=xpp.nextText();
			            break;
                 case XmlPullParser.END_TAG:
                	 tag = xpp.getName();
                     if (tag.equals("video"))
                    	 video=false;
	                 break;
				 }
				eventType = xpp.next();
				
			}
		} catch (XmlPullParserException e) {
			// A malformed document stops the walk here; URLs and the title found before the error
			// are kept.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
}
