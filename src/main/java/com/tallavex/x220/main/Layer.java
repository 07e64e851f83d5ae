/*
 * Map layer or client filter entry that crosses Android component boundaries as a Parcelable.
 * writeToParcel writes the name and then the visibility, and CREATOR reads them back in that same
 * order.
 */
package com.tallavex.x220.main;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Capa del mapa o filtro de clientes: un nombre y si esta visible (seleccionado).
 */
public class Layer implements Parcelable {

	private String name;
	private boolean visible;

	public static final Parcelable.Creator<Layer> CREATOR = new Parcelable.Creator<Layer>() {
		public Layer createFromParcel(Parcel source) {
			Layer layer = new Layer();
			layer.setName(source.readString());
			// Must read in the order writeToParcel wrote: string first, then int. Only 1 becomes
			// true; any other int reads as false.
			layer.setVisible(source.readInt() == 1);
			return layer;
		}

		public Layer[] newArray(int size) {
			return new Layer[size];
		}
	};

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(visible ? 1 : 0);
	}
}
