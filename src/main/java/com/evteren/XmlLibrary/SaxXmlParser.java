/*
 * Parses a KML string with SAX inside the constructor, feeding events to a KmlHandler, and exposes
 * the markers it built.
 */
package com.evteren.XmlLibrary;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SaxXmlParser 
{
    private static final String LOG_TAG = "SaxXmlParser";

    private KmlHandler handler;
    
    public SaxXmlParser(String xmlToParse, Activity activity){
        // appel du parser
        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // External general and parameter entities are switched off so the reader does not load
            // content the document refers to.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            handler = new KmlHandler(activity);
            xr.setContentHandler(handler);

           // parsing du fichier XML
            InputSource is = new InputSource(new StringReader(xmlToParse));
            xr.parse(is);

         } catch (Exception e) {
            // Exceptions are logged and swallowed here, so the constructor does not throw them.
            Log.e(LOG_TAG, e.toString());
            e.printStackTrace();
         }
    }
    
    /**
     * If parsing stopped mid-document, Placemarks closed before the error are still returned.
     */
    public MarkerData[] getMarkerData(){
    	return handler.getMarkerData();
    }
}
