/*
 * Wraps a Cliente with a distance and a sequence number, and makes it Parcelable so client lists
 * can be passed in intents. The constructors copy the Cliente fields one by one. writeToParcel and
 * CREATOR must write and read the same 20 values in the same order and types, or every field after
 * a mismatch is read shifted.
 */
package com.tallavex.x220.main;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientRow extends Cliente implements Parcelable {
		
	/**
	 * Set by the three-argument constructor; the one-argument constructor starts it at 0.0.
	 */
	public double distance;
	/**
	 * Starts at -1 after the one-argument constructor.
	 */
	public int secuence;
	
	/**
	 * Leaves every field at its default; CREATOR uses it and then fills every parceled field.
	 */
	public ClientRow(){
		
	}	
	
	/**
	 * Copies the fields shared with cliente and sets distance to 0.0 and secuence to -1; cliente
	 * is dereferenced, so it must not be null.
	 */
	public ClientRow(Cliente cliente) {
		this.id = cliente.id;
		this.nombre = cliente.nombre;
		this.rfc = cliente.rfc;
		this.encargado = cliente.encargado;
		this.numeroExterior = cliente.numeroExterior;
		this.telefonoFijo = cliente.telefonoFijo;
		this.telefonoMovil =cliente.telefonoMovil;
		this.latitud = cliente.latitud;
		this.longitud = cliente.longitud;
		this.direccion = cliente.direccion;
		this.distance = 0.0;
		this.secuence = -1;
		this.key = cliente.key;
		this.order = cliente.order;
		this.type = cliente.type;
		this.cedi = cliente.cedi;
		this.route = cliente.route;
	}
    
	public ClientRow(Cliente cliente, double distance, int secuence){
		this.id = cliente.id;
		this.nombre = cliente.nombre;
		this.rfc = cliente.rfc;
		this.encargado = cliente.encargado;
		this.numeroExterior = cliente.numeroExterior;
		this.telefonoFijo = cliente.telefonoFijo;
		this.telefonoMovil =cliente.telefonoMovil;
		this.latitud = cliente.latitud;
		this.longitud = cliente.longitud;
		this.direccion = cliente.direccion;
		this.distance = distance;
		this.secuence = secuence;
		this.key = cliente.key;
		this.order = cliente.order;
		this.type = cliente.type;
		this.cedi = cliente.cedi;
		this.route = cliente.route;
	}
	
	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the parcel format, so a new field must be added at the same
		// position in createFromParcel.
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
		dest.writeDouble(this.distance);
		dest.writeInt(this.secuence);	
		dest.writeString(this.key);
		dest.writeInt(this.order);
		dest.writeString(this.type);
		dest.writeString(this.cedi);
		dest.writeString(this.route);
		dest.writeInt(this.visited);
		dest.writeString(this.horaLlegadaMax);
		dest.writeString(this.horaLlegadaMin);
	}
	
	public static final Parcelable.Creator<ClientRow> CREATOR = new Parcelable.Creator<ClientRow>() {
        public ClientRow createFromParcel(Parcel in) {
        	ClientRow obj = new ClientRow();
        	
        	// Reads values in exactly the order and types that writeToParcel writes them, starting
        	// with the long id.
        	obj.id = in.readLong();  
        	obj.nombre = in.readString();      	
        	obj.rfc = in.readString();
        	obj.encargado = in.readString();
        	obj.numeroExterior = in.readString();
        	obj.telefonoFijo = in.readString();
        	obj.telefonoMovil = in.readString();
        	obj.latitud = in.readDouble();
        	obj.longitud = in.readDouble();
        	obj.direccion = in.readString();
        	obj.distance = in.readDouble();
        	obj.secuence = in.readInt();
    		obj.key = in.readString();
    		obj.order = in.readInt();
    		obj.type = in.readString();
    		obj.cedi = in.readString();
    		obj.route = in.readString();
    		obj.visited = in.readInt();
    		obj.horaLlegadaMax = in.readString();
    		obj.horaLlegadaMin = in.readString();
    		        	
        	
            return obj;
        }

        // Required by Parcelable to build arrays of ClientRow.
        public ClientRow[] newArray(int size) {
            return new ClientRow[size];
        }
	};	
	
}
