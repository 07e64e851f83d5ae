/*
 * Converts any object to a byte array with Java object serialization and back, all in memory.
 * Deserializing needs the same class available, or ClassNotFoundException is thrown.
 */
package com.tallavex.x220.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {

	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(out);
		os.writeObject(obj);
		// Closing flushes the object stream's buffered block data into the byte buffer; reading
		// the array before the close can return incomplete output.
		os.close();
		return out.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
		return is.readObject();
	}
}
