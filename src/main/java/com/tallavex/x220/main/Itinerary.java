/*
 * Mutable bean for one itinerary row that keeps the client's id, name and position together with
 * its visiting order. A row is filled field by field through setters. Fields that are never set
 * keep Java defaults: zero for the numbers and null for the name.
 */
package com.tallavex.x220.main;

/**
 * Un renglon del itinerario del dia: el cliente y el orden en que se visita.
 */
public class Itinerary {

	/**
	 * Has a setter but no getter, so this value can only be written from outside.
	 */
	private int id;
	private int orden;
	private long clientId;
	private String clientName;
	private double latitude;
	private double longitude;

	public void setId(int id) {
		this.id = id;
	}

	public int getOrden() {
		return orden;
	}

	public void setOrden(int orden) {
		this.orden = orden;
	}

	public long getClientId() {
		return clientId;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
