/*
 * Plain record of one client's fields, all public, that can be packed into an Android Parcel so it
 * can travel in Intent extras or a Bundle. writeToParcel flattens the fields, and
 * CREATOR.createFromParcel builds a new Cliente by reading them back in turn.
 */
package com.tallavex.x220.main;

import android.os.Parcel;
import android.os.Parcelable;

public class Cliente implements Parcelable {

	public long id;
	public String nombre;
	public String rfc;
	public String encargado;
	public String numeroExterior;
	public String telefonoFijo;
	public String telefonoMovil;
	public double latitud;
	public double longitud;
	public String direccion;
	public String key;
	public int order;
	public String type;
	public String cedi;
	public String route;
	public int visited;
    public String horaLlegadaMax;
    public String horaLlegadaMin;

	// Parcelar interfase

	@Override
	public int describeContents() {
		// Returning 0 means the parcel holds no file descriptors.
		return 0;
	}

	// Estos valores deben de escribirse en orden y ser leídos en el mismo
	// espedifico a este método
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Eighteen values in all: one long, two doubles, two ints and thirteen strings. A field
		// added here needs a read of the same type at the same position in createFromParcel, or
		// every later field is read shifted.
		dest.writeLong(this.id);
		dest.writeString(this.nombre);
		dest.writeString(this.rfc);
		dest.writeString(this.encargado);
		dest.writeString(this.numeroExterior);
		dest.writeString(this.telefonoFijo);
		dest.writeString(this.telefonoMovil);
		dest.writeDouble(this.latitud);
		dest.writeDouble(this.longitud);
		dest.writeString(this.direccion);
		dest.writeString(this.key);
		dest.writeInt(this.order);
		dest.writeString(this.type);
		dest.writeString(this.cedi);
		dest.writeString(this.route);
		dest.writeInt(this.visited);
        dest.writeString(this.horaLlegadaMax);
        dest.writeString(this.horaLlegadaMin);
	}

	/**
	 * Android looks up this static field by the name CREATOR to unparcel the class. Null strings
	 * survive the trip because Parcel.writeString and readString carry null.
	 */
	public static final Parcelable.Creator<Cliente> CREATOR = new Creator<Cliente>() {
		@Override
		public Cliente createFromParcel(Parcel source) {
			Cliente client = new Cliente();
			client.id = source.readLong();
			client.nombre = source.readString();
			client.rfc = source.readString();
			client.encargado = source.readString();
			client.numeroExterior = source.readString();
			client.telefonoFijo = source.readString();
			client.telefonoMovil = source.readString();
			client.latitud = source.readDouble();
			client.longitud = source.readDouble();
			client.direccion = source.readString();
			client.key = source.readString();
			client.order = source.readInt();
			client.type = source.readString();
			client.cedi = source.readString();
			client.route = source.readString();
			client.visited = source.readInt();
            client.horaLlegadaMax = source.readString();
            client.horaLlegadaMin = source.readString();
			return client;
		}

		@Override
		public Cliente[] newArray(int size) {
			return new Cliente[size];
		}
	};

}//end class
