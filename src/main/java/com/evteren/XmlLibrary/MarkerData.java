/*
 * Holds one map marker: position, name, description, icon URL and its bitmap. Setting the icon
 * URL, through setIconFromUrl or the full constructor, immediately fetches the bitmap through the
 * application's getImage. Both constructors cast the activity's application context to
 * AppsBuilderApplication, so the activity must belong to that application class.
 */
package com.evteren.XmlLibrary;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evteren.AppsBuilderApplication;

public class MarkerData{

	/**
	 * Position stays 0,0 until setLatLng or the full constructor sets it.
	 */
	private double lat=0;
	private double lng=0;
	private String nome=null;
	private String descrizione=null;
	private String iconUrl=null;
	
	private Bitmap icon=null;
	
	private Activity activity;
	private AppsBuilderApplication app;
	
	public MarkerData(Activity activity){
		this.activity=activity;
		app=(AppsBuilderApplication)activity.getApplicationContext();
	}
	
	public MarkerData(Activity activity, float lat, float lng, String nome, String descrizione, String iconUrl){
		this.lat=lat;
		this.lng=lng;
		this.nome=nome;
		this.descrizione=descrizione;
		this.iconUrl=iconUrl;
		this.activity=activity;
		app=(AppsBuilderApplication)activity.getApplicationContext();
		setIcon();
	}
	
	public void setLatLng(double lat, double lng){
		this.lat=lat;
		this.lng=lng;
	}
	
	public void setNome(String nome){
		this.nome=nome;
	}
	
	public void setDescrizione(String descrizione){
		this.descrizione=descrizione;
	}
	
	public void setIconFromUrl(String iconUrl){
		this.iconUrl=iconUrl;
		setIcon();
	}
	
	/**
	 * Sets the bitmap directly without touching iconUrl, so getIconUrl may no longer match
	 * getIcon.
	 */
	public void setIcon(Bitmap icon){
		this.icon=icon;
	}
	
	private void setIcon(){
		icon=app.getImage(activity, iconUrl);
	}
	
	public double getLat(){
		return lat;
	}
	
	public double getLng(){
		return lng;
	}
	
	public String getNome(){
		return nome;
	}
	
	public String getDescrizione(){
		return descrizione;
	}
	
	public String getIconUrl(){
		return iconUrl;
	}
	
	public Bitmap getIcon(){
		return icon;
	}
	

	
	@Override
	public String toString() {
		return "MarkerData: lat: "+lat+" lng: "+lng+" nome: "+nome+"\ndescrizione: "+descrizione+" iconUrl: "+iconUrl;
	}
}
