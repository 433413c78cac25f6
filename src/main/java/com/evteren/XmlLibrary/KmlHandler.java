/*
 * Builds a list of map markers from KML through SAX callbacks. startElement and endElement raise
 * and lower one flag per element of interest, and characters routes each text chunk by those
 * flags: name, description, styleUrl and coordinates text fills the current Placemark's
 * MarkerData, while href text inside a Style's Icon is stored as that style's icon URL. A
 * Placemark joins the list when it closes, and getMarkerData copies the list to an array.
 * startDocument must run first, since it creates the list and the style map.
 */
package com.evteren.XmlLibrary;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler{

	private static final String LOG_TAG = "Kml Handler";

	private List<MarkerData> markerData;
	private MarkerData currentMarkerData;

	private boolean kml_tag=false;
	private boolean placemark_tag=false;
	private boolean name_tag=false;
	private boolean description_tag=false;
	private boolean styleurl_tag=false;
	private boolean coordinates_tag=false;
	private boolean style_tag=false;
	private boolean icon_tag=false;
	private boolean href_tag=false;
	
	private String nome;
	private String descrizione;
	private String styleId;
	/**
	 * Icon URL per Style id, filled while the document is read, so a styleUrl can only find styles
	 * that appeared before its Placemark.
	 */
	private HashMap<String, String> icons;
	private Activity activity;
	
	public KmlHandler(Activity activity){
		this.activity=activity;
	}

	@Override
	public void startDocument() throws SAXException {
		markerData=new ArrayList<MarkerData>();
		icons=new HashMap<String, String>();
	}

	@Override
	public void endDocument() throws SAXException {
	}
	

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		
		if(localName.equalsIgnoreCase("kml"))
			kml_tag=true;
		else if(localName.equalsIgnoreCase("Placemark")){
			placemark_tag=true;
			// Each Placemark gets a fresh MarkerData, which the following text callbacks fill in.
			currentMarkerData=new MarkerData(activity);
		}
		else if(localName.equalsIgnoreCase("name")){
			name_tag=true;
			// Name and description start empty so text split across several characters calls is
			// concatenated.
			nome="";
		}
		else if(localName.equalsIgnoreCase("description")){
			description_tag=true;
			descrizione="";
		}
		else if(localName.equalsIgnoreCase("styleUrl"))
			styleurl_tag=true;
		else if(localName.equalsIgnoreCase("coordinates"))
			coordinates_tag=true;
		else if(localName.equalsIgnoreCase("Style")){
			style_tag=true;
			styleId=atts.getValue("id");
		}
		else if(localName.equalsIgnoreCase("Icon"))
			icon_tag=true;
		else if(localName.equalsIgnoreCase("href")){
			href_tag=true;
			// Seeds the entry with an empty string so later href text can be appended to it.
			if(style_tag && icon_tag) icons.put(styleId, "");
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {		

		if(localName.equalsIgnoreCase("kml"))
			kml_tag=false;
		else if (localName.equalsIgnoreCase("Placemark")){
			placemark_tag=false;
			markerData.add(currentMarkerData);
		}
		else if (localName.equalsIgnoreCase("name"))
			name_tag=false;
		else if(localName.equalsIgnoreCase("description"))
			description_tag=false;
		else if(localName.equalsIgnoreCase("styleUrl")){
			styleurl_tag=false;
			styleId="";
		}
		else if(localName.equalsIgnoreCase("coordinates"))
			coordinates_tag=false;
		else if(localName.equalsIgnoreCase("Style"))
			style_tag=false;
		else if(localName.equalsIgnoreCase("Icon"))
			icon_tag=false;
		else if(localName.equalsIgnoreCase("href"))
			href_tag=false;
		
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String data=new String(ch, start, length);
		
		if(kml_tag){
			if(placemark_tag){
				if(name_tag){
					nome+=data;
					currentMarkerData.setNome(nome);
				}
				if(description_tag){
					descrizione+=data;
					currentMarkerData.setDescrizione(descrizione);
				}
				if(styleurl_tag){
					// drop the leading '#' of the style reference
					String id=data.substring(1, data.length());
					String url=icons.get(id);
					currentMarkerData.setIconFromUrl(url);
				}
				if(coordinates_tag){
					// KML coordinates are "lng,lat[,alt]"
					String[] splittedData=data.split(",");
					// Index 1 is passed as latitude and index 0 as longitude; e.g. "12.5,41.9,0"
					// gives lat 41.9 and lng 12.5.
					currentMarkerData.setLatLng(Double.parseDouble(splittedData[1]), Double.parseDouble(splittedData[0]));
				}
			}
			// Style text is handled whether or not a Placemark is open, but still only inside kml.
			if(style_tag)
				if(icon_tag)
					if(href_tag)
						icons.put(styleId, icons.get(styleId)+data);
		}
	}
	
	public MarkerData[] getMarkerData(){
		return markerData.toArray(new MarkerData[0]);
	}

}
