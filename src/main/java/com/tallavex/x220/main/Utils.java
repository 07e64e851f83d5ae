package com.tallavex.x220.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Deflater;

/**
 * Conversiones de bytes, fechas y estado de red que usan los servicios de comunicacion y la BD.
 * Los numeros se convierten con el byte mas significativo primero.
 */
public class Utils {

	// Concatena a y b; un arreglo nulo cuenta como vacio
	public static byte[] appendByteArrayAWithByteArrayB(byte[] a, byte[] b) {
		byte[] first = (a == null) ? new byte[0] : a;
		byte[] second = (b == null) ? new byte[0] : b;
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	// Copia del arreglo en orden inverso
	public static byte[] invertBytes(byte[] bytes) {
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = bytes[bytes.length - 1 - i];
		}
		return result;
	}

	private static byte[] getBytes(long value, int size) {
		byte[] result = new byte[size];
		for (int i = size - 1; i >= 0; i--) {
			result[i] = (byte) (value & 0xff);
			value >>= 8;
		}
		return result;
	}

	public static byte[] getBytesFromInt16(short value) {
		return getBytes(value, 2);
	}

	public static byte[] getBytesFromShort(short value) {
		return getBytes(value, 2);
	}

	public static byte[] getBytesFromInt32(int value) {
		return getBytes(value, 4);
	}

	public static byte[] getBytesFromInt64(long value) {
		return getBytes(value, 8);
	}

	public static byte[] getBytesFromUInt64(long value) {
		return getBytes(value, 8);
	}

	// Inverso de getBytesFromInt32
	public static int getInt32FromBytes(byte[] bytes) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			result = (result << 8) | (bytes[i] & 0xff);
		}
		return result;
	}

	public static long convertInt32ToUnsignedInt64(int value) {
		return value & 0xffffffffL;
	}

	// Los bits de cada byte como texto '0'/'1', bytes separados por espacios
	public static String toBinary(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(' ');
			for (int bit = 7; bit >= 0; bit--) {
				sb.append(((bytes[i] >> bit) & 1) == 0 ? '0' : '1');
			}
		}
		return sb.toString();
	}

	// Inverso de toBinary: cada 8 digitos forman un byte, los espacios se ignoran
	public static byte[] fromBinary(String bits) {
		String digits = bits.replace(" ", "");
		byte[] result = new byte[digits.length() / 8];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(digits.substring(i * 8, i * 8 + 8), 2);
		}
		return result;
	}

	// Carga util comprimida con deflate
	public static byte[] CompressPayload(byte[] payload) {
		Deflater deflater = new Deflater();
		deflater.setInput(payload);
		deflater.finish();
		byte[] buffer = new byte[payload.length + 64];
		byte[] result = new byte[0];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			byte[] chunk = new byte[count];
			System.arraycopy(buffer, 0, chunk, 0, count);
			result = appendByteArrayAWithByteArrayB(result, chunk);
		}
		deflater.end();
		return result;
	}

	// Lee la fecha "yyyy-MM-dd HH:mm:ss" como la escribe DBCommands; nulo si no se puede leer
	public static Date fromStringToDateTime(String text) {
		if (text == null)
			return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
}
