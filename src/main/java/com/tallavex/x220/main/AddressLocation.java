package com.tallavex.x220.main;

/**
 * Una direccion con sus coordenadas, como la entrega LocationsJSONParser.
 */
public class AddressLocation {

	final String address;
	final double latitude;
	final double longitude;

	public AddressLocation(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
