/*
 * Keeps a route-tracking app's data in an SQLite database that every method reaches through the
 * DBHelper built in the constructor. The data is a configuration record, captured tracking points,
 * suggested-route points, a master client list, visited and non-visited clients, flags and a daily
 * itinerary. Writers build INSERT text by joining numbers into the SQL and passing text values as
 * ? bind arguments, and each list writer wraps its per-item inserts in one transaction. Readers
 * map each cursor row, by column position, into FastPoint, Cliente, Itinerary or
 * FastConfigurationRecord objects. The rebuild methods drop and recreate a table, so a list is
 * normally rebuilt, then stored, then read. Tracking upload takes two steps:
 * getAllNotTrackingSentData collects rows whose sended column is null, and setAllTrackingSentData
 * then stamps those rows so they are not collected again.
 */
package com.tallavex.x220.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tallavex.x220.com.FastConfigurationRecord;
import com.tallavex.x220.com.Point;
import com.tallavex.x220.position.Coordinates;
import com.tallavex.x220.position.FastPoint;
import com.tallavex.x220.position.WayPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * Manejo de transacciones a la Base de Datos, de donde se extraen, almacenan
 * y modifican los datos geograficos
 */
public class DBCommands {
	
	private static final boolean LOG_FLAG = false;

	/**
	 * The one helper that every method asks for a readable or writable database. No method here
	 * closes a database it gets back, so the database's lifetime is left to the helper.
	 */
	private DBHelper dbHelp;
	
	public DBCommands(Context context){
		// Accedemos a la base de datos 
		dbHelp = new DBHelper(context);
		// onCreate is called on every construction, not only when the helper first creates the
		// database file, so whatever it executes must cope with tables that already exist.
		dbHelp.onCreate(dbHelp.getWritableDatabase());
	}
	
	// Almacena en la tabla de Configuration el registro con los datos generales de configuracion
	public void storeConfigurationRecord(FastConfigurationRecord fcr) 
	{
    	// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        if (db != null) {
	        // The insert commits only if storeConfigurationRecord_internal returns normally. A
	        // null char array in fcr makes new String throw there; the catch logs it and
	        // endTransaction rolls back, leaving configdata as it was. Nothing is deleted first,
	        // so callers run deleteConfigurationRecord beforehand to keep a single row.
	        try {
	            // Configure batch transaction
	            db.beginTransaction();
                storeConfigurationRecord_internal(fcr, db);
	            db.setTransactionSuccessful();

	        } catch (Exception e) {
	            Log.e("DBCommands", "storeConfigurationRecord - Exception: " + e.getMessage());
	        } finally {
	            db.endTransaction();
	        }
        }
	}
	// Borra todos los datos de la tabla de configuration (solo deberia de tener 1 registro)
	public void deleteConfigurationRecord() 
	{
        SQLiteDatabase writableDb = this.dbHelp.getWritableDatabase();
        // Null where arguments delete every row. Because the readers below map only the first row
        // returned, clearing the table before each store is what keeps the stored record unique.
        writableDb.delete("configdata", null, null);
	}

	// Recupera el registro de configuracion del cliente
	public FastConfigurationRecord getStoredConfigurationRecord() 
	{
		FastConfigurationRecord fcr = null;

    	// The column order here fixes the cursor indices 0 to 10 used below, so a change to this
    	// list needs the same change to the getters.
    	String sqlQuery = "SELECT clientid, name, email, latitude, longitude, distCenter, fleet, zone, route, machineid, lastlogin FROM ";
    	sqlQuery += "configdata";

        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        if (db != null) {
            try {
                Cursor cursor = db.rawQuery(sqlQuery, null);
                if (cursor != null) {
                    // Only the first row is mapped. On an empty table moveToNext is false, fcr
                    // stays null and the method returns null.
                    if (cursor.moveToNext()) {
	                	fcr = new FastConfigurationRecord();
	                	
	                	fcr.clientid = cursor.getInt(0);
	                	// getString returns null for an SQL NULL column, and toCharArray on it
	                	// throws. The catch below logs that error, and the cursor is then left
	                	// unclosed.
	                	fcr.name = cursor.getString(1).toCharArray();
	                	fcr.email = cursor.getString(2).toCharArray();
	                	fcr.latitude = cursor.getFloat(3);
	                	fcr.longitude = cursor.getFloat(4);
	                	fcr.distCenter = cursor.getString(5).toCharArray();
	                	fcr.fleet = cursor.getString(6).toCharArray();
	                	fcr.zone = cursor.getString(7).toCharArray();
	                	fcr.route = cursor.getInt(8);
	                	fcr.machineid = cursor.getString(9).toCharArray();
	                	fcr.lastlogin = cursor.getString(10).toCharArray();
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
            	Log.e("DBCommands", "getStoredConfigurationRecord() - Error: " + ex.getMessage());
            }
            
        }
		
		return fcr;
	}

	//Almacena los puntos sugeridos por el servidor en el area de asignacion
	public void storeSugRouteLst(List<Point> decodedSugRouteLst) 
	{
	     //Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        if (db != null) {
	        try {
	            // Configure batch transaction
	            db.beginTransaction();
	            
	            // Each point goes through addSugRoutePoint, which asks dbHelp for the writable
	            // database again. The inserts belong to this batch as long as that is the same
	            // database that holds the open transaction. addSugRoutePoint has no catch of its
	            // own, so one failing point ends the loop and the whole batch is rolled back.
	            for ( int i=0; i<decodedSugRouteLst.size(); i++)
	            {
	            	//Insertamos
	            	Point pt = decodedSugRouteLst.get(i);
	            	addSugRoutePoint( pt );
	            }
 
	            db.setTransactionSuccessful();
	            
	        } catch (Exception e) {
	            Log.e("DBCommands", "storeSugRouteLst - Exception: " + e.getMessage());
	        } finally {
	            // endTransaction without setTransactionSuccessful rolls back. A failure leaves the
	            // table as it was, and only the log tells of it.
	            db.endTransaction();
	        }
        }
	}

	//Obtiene los puntos sugeridos por el servidor en el area de asignacion
	public List<FastPoint> GetSugRoutePoints() 
	{
    	// Only the six columns mapFPSugRoute reads are selected, and their order sets its indices
    	// 0 to 5.
    	String sqlQuery = "SELECT pointid, ptype, time, latitude, longitude, altitude FROM ";
    	sqlQuery += "suggestedroute";

        SQLiteDatabase db = dbHelp.getReadableDatabase();
        // Unlike the client readers, nothing here catches exceptions, so a missing suggestedroute
        // table reaches the caller as an exception.
        Cursor cursor = db.rawQuery(sqlQuery, null);        
       
        List<FastPoint> sugRoutePoints = new ArrayList<FastPoint>();
        int counter = 0;
        
        while (cursor.moveToNext()) 
        {
        	//Extraemos las capturas
            if (cursor != null) 
            {
            	// mapFPSugRoute always returns a new object, so the null check never skips a row
            	// and each row yields one list entry.
            	FastPoint fp = mapFPSugRoute(cursor);
            	if (fp != null) 
            	{
            		sugRoutePoints.add(fp);
            		counter++;
            	}
            }        	
        }
        cursor.close();
        
		return sugRoutePoints;
	}	
	
	public List<FastPoint> GetAllTrackingPoints() 
	{
    	// These 23 columns leave out sended and the four delta columns. From index 17 onward they
    	// line up with mapFastPointTracking, not with mapFastPoint, which expects sended at 17.
    	String sqlQuery = "SELECT pointid, ptype, time, latitude, longitude, altitude, accuracy, altaccuracy, heading, speed, totalsale, start,end, wpname, wpimage, idcliente, storename, field01, field02, field03, field04, field05, field06 FROM ";
    	sqlQuery += "tracking";

        SQLiteDatabase db = dbHelp.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);        
       
        List<FastPoint> trackPoints = new ArrayList<FastPoint>();
        int counter = 0;
        
        while (cursor.moveToNext()) 
        {
        	//Extraemos las capturas
            if (cursor != null) 
            {
            	// mapFastPointTracking fills coordinates and sale data but leaves sendedTime and
            	// the delta fields at whatever FastPoint's constructor sets.
            	FastPoint fp = mapFastPointTracking(cursor);
            	if (fp != null) 
            	{
            		trackPoints.add(fp);
            		counter++;
            	}
            }        	
        }
        cursor.close();
        
		return trackPoints;
	}	
	
//helper function
	public long addSugRoutePoint(Point point)
	{
		//Insertamos 
		String sqlInsert;

		//Insertamos        
		sqlInsert = "INSERT INTO suggestedroute";
		// Only latitude and longitude come from the Point. ptype is always the text '0', the time
		// is a fixed literal and altitude is 0.0, so suggested points carry no timing.
		sqlInsert += "(ptype, time, latitude, longitude, altitude)";
		sqlInsert += " VALUES ("; 
		
		sqlInsert += "'0', ";
		sqlInsert += "'2016-01-01 00:00:00', ";
		// Double.toString gives plain SQL numbers such as 19.4326, or exponent forms such as
		// 1.0E-4 for small values, which SQLite also reads as a real.
		sqlInsert += Double.toString(point.getLat()) + ", ";
		sqlInsert += Double.toString(point.getLng()) + ", ";
		sqlInsert += "0.0" +")";
		
		//Insertamos el registro 
		SQLiteDatabase db = dbHelp.getWritableDatabase();
		db.execSQL(sqlInsert);
		
		// The result is always 1, whatever the insert did; the new pointid is not reported.
		int nTrkPoint = 1;		
		return nTrkPoint; 
	}	
	
	
//helper function
	public long addFastPoint(FastPoint point)
	{
		//Insertamos 
		String sqlInsert ;

		//Insertamos        
		sqlInsert = "INSERT INTO tracking";
		// The 26 target columns are 9 position values, 13 sale values and 4 deltas. Each branch
		// below must produce exactly 26 values in this order.
		sqlInsert += "(ptype, time, latitude, longitude, altitude, accuracy, altaccuracy, heading, speed, ";
		sqlInsert += "totalsale, start, end, wpname, wpimage, idcliente, storename, field01, field02, field03, field04, field05, field06, deltalong, deltalat, deltaheight, deltatime)"; 
		sqlInsert += " VALUES ("; 
        // The same pattern formats the sended stamp in setAllTrackingSentData, so every time
        // column in tracking holds text of one shape.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Holds one value for each ? placed in the VALUES list, in the order the placeholders
        // appear; execSQL pairs them by position.
        List<Object> bindArgs = new ArrayList<Object>();

                
		//Agregamos los valores
        Coordinates coordenadas = point.getCoords();
        // With null coordinates nothing is inserted, yet the method still returns 1.
        if ( coordenadas != null )
        {
			// The point type is written as quoted one-character text; the mappers read it back
			// with charAt(0).
			sqlInsert += "'" + String.valueOf(point.PointType) + "', "; //ptype
			sqlInsert += "'" + df.format( point.getTimestamp() ) + "', ";
			sqlInsert += Double.toString(coordenadas.Latitude) + ", ";
			sqlInsert += Double.toString(coordenadas.Longitude) + ", ";
			sqlInsert += Double.toString(coordenadas.Altitude) + ", ";
			sqlInsert += Double.toString(coordenadas.Accuracy) + ", ";
			sqlInsert += Double.toString(coordenadas.AltitudeAccuracy) + ", ";
			sqlInsert += Double.toString(coordenadas.Heading) + ", ";
			sqlInsert += Double.toString(coordenadas.Speed) + ", ";
			
			WayPoint wp = point.Sale;
			// Without sale data, totalsale gets 0 and the twelve columns from start to field06 get
			// SQL NULL. No placeholders are used, so bindArgs stays empty.
			if ( wp == null )
			{
				//Sin datos: totalsale takes its default 0, as the column is NOT NULL
				sqlInsert += "0, null, null, null, null, null, null, null, null, null, null, null, null, ";
				// Byte fields joined into a String come out as signed decimals, so a delta of -3
				// is written as -3, the same text Byte.toString gives in the other branch.
				sqlInsert += point.deltalong + ", " + point.deltalat + ", " + point.deltaheight + ", " + point.deltatime + ")";
			}
			else
			{				
				sqlInsert += Float.toString(wp.TotalSale) + ", ";
				// A null date becomes an unquoted SQL NULL; any other date is quoted text in the
				// df pattern.
				sqlInsert += (wp.StartSale == null) ? "null, " : "'" + df.format(wp.StartSale) + "', "; 
				sqlInsert += (wp.EndSale == null) ? "null, " : "'" + df.format(wp.EndSale) + "', ";
				// A placeholder and its argument are added together, so the counts stay equal. For
				// example, WPName "A" with a null image name adds one ? for wpname and a literal
				// null for wpimage, and then 7 more below, for 8 arguments in total.
				if (wp.WPName == null) {
					sqlInsert += "null, ";
				} else {
					sqlInsert += "?, ";
					bindArgs.add(wp.WPName);
				}
				if (wp.WPImageFileName == null) {
					sqlInsert += "null, ";
				} else {
					sqlInsert += "?, ";
					bindArgs.add(wp.WPImageFileName);
				}
				// idcliente is written as its signed value; the mapper casts it back with
				// (byte)getInt, so the round trip preserves it.
				sqlInsert += Byte.toString(wp.idcliente) + ", ";
				// The seven placeholders are storename and field01 to field06.
				// convertFromCharArray turns a null array into an empty string, so these seven
				// columns get text, never NULL, on this branch.
				sqlInsert += "?, ?, ?, ?, ?, ?, ?, ";
				bindArgs.add(convertFromCharArray(wp.NomNegocio));
				bindArgs.add(convertFromCharArray(wp.field01));
				bindArgs.add(convertFromCharArray(wp.field02));
				bindArgs.add(convertFromCharArray(wp.field03));
				bindArgs.add(convertFromCharArray(wp.field04));
				bindArgs.add(convertFromCharArray(wp.field05));
				bindArgs.add(convertFromCharArray(wp.field06));
				sqlInsert += Byte.toString(point.deltalong) + ", ";
				sqlInsert += Byte.toString(point.deltalat) + ", ";
				sqlInsert += Byte.toString(point.deltaheight) + ", ";
				sqlInsert += Byte.toString(point.deltatime) + ")";
			}
			
			//Insertamos el registro
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			// bindArgs.toArray() is an empty array on the no-sale branch, which matches a
			// statement with no placeholders.
			db.execSQL(sqlInsert, bindArgs.toArray());
        }
		
		return 1; 
	}
	
	// Borra todos los puntos de la tabla de tracking
	public void deleteAllTrackingPoints() 
	{
        SQLiteDatabase writableDb = this.dbHelp.getWritableDatabase();
        // Every row is removed, points already stamped as sent and points still waiting alike.
        writableDb.delete("tracking", null, null);
	}
		
	// -- Eliminamos los clientes no visitados
	public void DelNonVisitCustByName( String strName )
	{
    	String strAux;

		// The match on nombre is exact, so every row with that name is deleted, duplicates
		// included.
		strAux = "nombre == ?";
		
		//Ejecutamos la transaccion
    	SQLiteDatabase db = dbHelp.getWritableDatabase();
        // String.valueOf on a null name gives the text "null", so a null argument deletes rows
        // whose nombre is literally "null".
        db.delete("nonvisitedcustomers", strAux, new String[] { String.valueOf(strName) });	        
	}
	
	// Actualiza el numero consecutivo de visita de un cliente especifico
	public void updateClientVisitOrder(int newOrder, String strClientID)
	{
		//Nueva tabla con datos actualizados
		ContentValues cv = new ContentValues(); 
	    
	    //Valores
	    cv.put("vorder", newOrder);
	    
	    //Cosntruimos el where
	    String strWhereClause;
	    
	    // Every maestroclientes row with that clientid gets the new vorder; none is changed when
	    // there is no match.
	    strWhereClause = "clientid==?";
	    
	    //Regresamos los resultados
	    SQLiteDatabase db = dbHelp.getWritableDatabase();
	    
	    // The id is bound as text; the integer affinity that the rebuild schema gives clientid
	    // lets SQLite compare it with the stored number.
	    db.update("maestroclientes", cv, strWhereClause, new String[] { String.valueOf(strClientID) }) ; 
	}
	
//-- helper function
	private FastPoint mapFastPoint(Cursor cursor) 
	{
        // Expects the 28-column layout of getAllNotTrackingSentData: position at 0 to 9, sale at
        // 10 to 16, sended at 17, field01 to field06 at 18 to 23 and the four deltas at 24 to 27.
        FastPoint fp = new FastPoint();
        fp.pointID = cursor.getInt(0);
        // An empty or NULL ptype makes this line throw, and getAllNotTrackingSentData has no catch
        // around it.
        fp.PointType = cursor.getString(1).charAt(0);
        fp.Timestamp = Utils.fromStringToDateTime(cursor.getString(2));
        
        Coordinates coordinates = new Coordinates();
        coordinates.Latitude = cursor.getDouble(3);
        coordinates.Longitude = cursor.getDouble(4);
        coordinates.Altitude = cursor.getDouble(5);
        coordinates.Accuracy = cursor.getDouble(6);
        coordinates.AltitudeAccuracy = cursor.getDouble(7);
        coordinates.Heading = cursor.getDouble(8);
        coordinates.Speed = cursor.getDouble(9);
        fp.setCoords(coordinates);

        // fp.Sale is written straight away, so FastPoint's constructor must already have set a
        // Sale object.
        fp.Sale.TotalSale = cursor.getFloat(10);	
        fp.Sale.StartSale  = Utils.fromStringToDateTime(cursor.getString(11));
        fp.Sale.EndSale  = Utils.fromStringToDateTime(cursor.getString(12));
      
		//Nombre del WP
        String value = cursor.getString(13);
        // An SQL NULL and the literal text "null" both become an empty string, so callers never
        // see null in these text fields.
        fp.Sale.WPName = (value == null) ? "" : (value.compareTo("null") == 0) ? "" : value;

		//WP Image filename
        value = cursor.getString(14);
        fp.Sale.WPImageFileName = (value == null) ? "" : (value.compareTo("null") == 0) ? "" : value;
		
        // The integer is narrowed to a byte, so only values from -128 to 127 survive unchanged; a
        // stored 200, for example, comes back as -56.
        fp.Sale.idcliente = (byte)cursor.getInt(15);
        
        value =  cursor.getString(16);
        fp.Sale.NomNegocio = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();

        // Index 17 is the sended column, the upload stamp written by setAllTrackingSentData; for
        // rows selected with sended is null it holds no stamp.
        fp.sendedTime  = Utils.fromStringToDateTime(cursor.getString(17));

        value =  cursor.getString(18);
        fp.Sale.field01 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();

        value =  cursor.getString(19);
        fp.Sale.field02 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
        
        value =  cursor.getString(20);
        fp.Sale.field03 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
        
        value =  cursor.getString(21);
        fp.Sale.field04 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
        
        value =  cursor.getString(22);
        fp.Sale.field05 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
        
        value =  cursor.getString(23);
        fp.Sale.field06  = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
        
        //extraemos los parametros de compresion
        fp.deltalong = (byte)cursor.getInt(24);	
        fp.deltalat = (byte)cursor.getInt(25);	
        fp.deltaheight = (byte)cursor.getInt(26);
        fp.deltatime = (byte)cursor.getInt(27);
        
		return fp;
	}

	//-- helper function
		private FastPoint mapFastPointTracking(Cursor cursor) 
		{
	        // Same mapping as mapFastPoint up to index 16, but for the 23-column tracking query:
	        // field01 to field06 sit at 17 to 22 here, and sendedTime and the deltas are not read.
	        FastPoint fp = new FastPoint();
	        fp.pointID = cursor.getInt(0);
	        fp.PointType = cursor.getString(1).charAt(0);
	        fp.Timestamp = Utils.fromStringToDateTime(cursor.getString(2));
	        
	        Coordinates coordinates = new Coordinates();
	        coordinates.Latitude = cursor.getDouble(3);
	        coordinates.Longitude = cursor.getDouble(4);
	        coordinates.Altitude = cursor.getDouble(5);
	        coordinates.Accuracy = cursor.getDouble(6);
	        coordinates.AltitudeAccuracy = cursor.getDouble(7);
	        coordinates.Heading = cursor.getDouble(8);
	        coordinates.Speed = cursor.getDouble(9);
	        fp.setCoords(coordinates);

	        fp.Sale.TotalSale = cursor.getFloat(10);	
	        fp.Sale.StartSale  = Utils.fromStringToDateTime(cursor.getString(11));
	        fp.Sale.EndSale  = Utils.fromStringToDateTime(cursor.getString(12));
	      
			//Nombre del WP
	        String value = cursor.getString(13);
	        fp.Sale.WPName = (value == null) ? "" : (value.compareTo("null") == 0) ? "" : value;

			//WP Image filename
	        value = cursor.getString(14);
	        fp.Sale.WPImageFileName = (value == null) ? "" : (value.compareTo("null") == 0) ? "" : value;
			
	        fp.Sale.idcliente = (byte)cursor.getInt(15);
	        
	        value =  cursor.getString(16);
	        fp.Sale.NomNegocio = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();

	        value =  cursor.getString(17);
	        fp.Sale.field01 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();

	        value =  cursor.getString(18);
	        fp.Sale.field02 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
	        
	        value =  cursor.getString(19);
	        fp.Sale.field03 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
	        
	        value =  cursor.getString(20);
	        fp.Sale.field04 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
	        
	        value =  cursor.getString(21);
	        fp.Sale.field05 = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
	        
	        value =  cursor.getString(22);
	        fp.Sale.field06  = ((value == null) ? "" : (value.compareTo("null") == 0) ? "" : value).toCharArray();
	        
			return fp;
		}
	
	// -- helper function
		private FastPoint mapFPSugRoute(Cursor cursor) 
		{
	        // Reads only the six suggestedroute columns. Accuracy, heading and speed keep
	        // Coordinates' defaults, and fp.Sale is not touched.
	        FastPoint fp = new FastPoint();
	        fp.pointID = cursor.getInt(0);
	        fp.PointType = cursor.getString(1).charAt(0);
	        fp.Timestamp = Utils.fromStringToDateTime(cursor.getString(2));
	        
	        Coordinates coordinates = new Coordinates();
	        coordinates.Latitude = cursor.getDouble(3);
	        coordinates.Longitude = cursor.getDouble(4);
	        coordinates.Altitude = cursor.getDouble(5);
	        fp.setCoords(coordinates);

			return fp;
		}
	
	/**
	 * String.valueOf(char[]) throws NullPointerException on a null array, and the catch maps that
	 * to an empty string. For example, {'a','b'} gives "ab" and null gives "".
	 */
	private String convertFromCharArray(char[] value) {
		String result;
		try {
		   result = String.valueOf(value);
		} catch(NullPointerException e) {
			result = "";
		}
		return result;
	}
	
	
    //-- Laboratorio de captura de datos
    //-- recuperamos los datos no enviados del servidor
	/* Obtiene la lista de todos los puntos capturados y no enviados al servidor
    */
    public ArrayList<FastPoint> getAllNotTrackingSentData()
	{
        ArrayList<FastPoint> trackPoints = new ArrayList<FastPoint>();
 
    	String sqlQuery = "SELECT pointid, ptype, time, latitude, longitude, altitude, accuracy, altaccuracy, heading, speed, totalsale, start,end, wpname, wpimage, idcliente, storename, sended, field01, field02, field03 , field04, field05, field06, ";
    	sqlQuery += "deltalong, deltalat, deltaheight, deltatime FROM tracking ";
    	// Rows whose sended column is null are the ones not yet uploaded. After
    	// setAllTrackingSentData stamps them, they no longer match.
    	sqlQuery += "WHERE sended is null";

        SQLiteDatabase db = dbHelp.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);        
        
        while (cursor.moveToNext()) {
        	//Extraemos las capturas
            if (cursor != null) {
            	// mapFastPoint never returns null, so each unsent row becomes one list entry.
            	FastPoint fp = mapFastPoint(cursor);
	        	if (fp != null) {
	        		trackPoints.add(fp);
	        	}
            }
        }
        cursor.close();
        
    	return trackPoints;
	}
    
    //-- marcamos que todos los datos han sido enviados al servidor sin problemas
	/* Marca como enviados todos los puntos capturados 
    * return true si el proceso termino con exito o false si fallo por alguna razon
    */
    
    public boolean setAllTrackingSentData(ArrayList<FastPoint> tracking)
	{
		// Any exception, including a null list, is caught and turned into a false result. An empty
		// list returns true with nothing updated.
		try {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar c = Calendar.getInstance();

			// The time is taken once, so every point in one call gets the same sended stamp.
			String dateAsText = sdf.format(c.getTime());
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			Log.d("DBCommands", "setAllTrackingSentData(ArrayList<FastPoint> tracking): db.beginTransaction()");

			for ( int i=0; i<tracking.size(); i++)
			{
				//Recorremos todos los puntos
				FastPoint fastpoint = tracking.get(i);
	
				ContentValues cv = new ContentValues();
				
				// pointID is joined into the SQL as a number. The ContentValues above is never
				// filled, and the update is built as text.
				String sqlQuery = "UPDATE tracking SET sended = '" + dateAsText + "' WHERE pointid=" + fastpoint.pointID;
				
				// Each UPDATE runs on its own. If one throws, the points already stamped stay
				// stamped and false is returned, so retrying the same list stamps those points
				// again with a newer time.
				db.execSQL(sqlQuery);
				
				Log.d("DBCommands", "setAllTrackingSentData(ArrayList<FastPoint> tracking): db.execSQL: "  + sqlQuery);
		
			}
			Log.d("DBCommands", "setAllTrackingSentData(ArrayList<FastPoint> tracking): db.endTransaction()");
			
			return true;
		}
		catch (Exception e) {
			Log.e("DBCommands", "setAllTrackingSentData(ArrayList<FastPoint> tracking) - Exception: " + e.getMessage());
			return false;
		}
	}

	// Almacena en la BD un registro completo de la configuracion actual
    public void storeConfigurationRecord_internal(FastConfigurationRecord fcr, SQLiteDatabase db) 
    {
        
        // new String copies each char array and throws on a null one. The caller's transaction
        // then rolls back, and nothing is inserted.
        String strClientid 			= Integer.toString(fcr.clientid);
        String name 				= new String(fcr.name);
        String email 				= new String(fcr.email);
        String strLatitude 			= Double.toString(fcr.latitude);
        String strLongitude 		= Double.toString(fcr.longitude);
        String distCenter 			= new String(fcr.distCenter);
        String fleet 				= new String(fcr.fleet);
        String zone 				= new String(fcr.zone);
        String strRoute 	        = Integer.toString(fcr.route);
        String machineid 			= new String(fcr.machineid);
        String lastlogin 			= new String(fcr.lastlogin);
        
        String sqlInsert;
    	
        // Insertamos
        sqlInsert = "INSERT INTO configdata";
        sqlInsert += " (clientid, name, email, latitude, longitude, distCenter, fleet, zone, route, machineid, lastlogin)";
        // Numbers go into the text directly and the seven strings are bound. For example, clientid
        // 7, latitude 19.5, longitude -99.1 and route 3 give VALUES (7, ?, ?, 19.5, -99.1, ?, ?,
        // ?, 3, ?, ?).
        sqlInsert += " VALUES (" + strClientid + ", ?, ?, "
        		+ strLatitude + ", " + strLongitude + ", ?, ?, ?, "
        		+ strRoute + ", ?, ?);";
        
        // The logged statement holds only placeholders, so the bound names, email and other text
        // do not appear in the log.
        Log.d("DBCommands", "storeClient - SQL: " + sqlInsert);
        // The array order is name, email, distCenter, fleet, zone, machineid, lastlogin, matching
        // the seven ? from left to right.
        db.execSQL(sqlInsert, new Object[] { name, email, distCenter, fleet, zone, machineid, lastlogin });
    }

    //-- Maestro de clientes (contiene todos los clientes que le fueron asignados en el area del dia)

    public void storeClientList(List<Cliente> clients) 
    {
    	// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        
        if (db != null) {
	        try {
	            // Configure batch transaction
	            db.beginTransaction();

	            // storeClient catches its own exceptions, so a client that fails to insert is
	            // logged and skipped. setTransactionSuccessful still runs, and the others commit.
	            for ( int i=0; i<clients.size(); i++)
		        {
		            //Recorremos todos los clientes y los almacenamos
		            Cliente cliente = clients.get(i);
		            storeClient(cliente);
		        }
	            
	            db.setTransactionSuccessful();
	            
	        } catch (Exception e) {
	            Log.e("DBCommands", "storeClientList  - Exception: " + e.getMessage());
	        } finally {
	            db.endTransaction();
	        }
        }
    }
    
	//-- almacena al cliente en la BD
	public void storeClient(Cliente cliente) 
	{
		// Usable alone, where each insert commits by itself, or inside storeClientList's
		// transaction.
		SQLiteDatabase db = dbHelp.getWritableDatabase();
		if (db != null) {
		    try {
		    	storeClient(cliente, db);
		    } catch (Exception e) {
		        Log.e("DBCommands", "storeClient - Exception: " + e.getMessage());
		    }
		}
	}
	
    private void storeClient(Cliente cliente, SQLiteDatabase db) {
        String sqlInsert;
    	
        // Insertamos
        sqlInsert = "INSERT INTO maestroclientes";
        sqlInsert += " (clientid, nombre, rfc, encargado, numero, telefono, movil, latitud, longitud, direccion, key, vorder, type, cedi, route, visited, horaLlegadaMax, horaLlegadaMin)";
        // id, latitud, longitud and order are joined in as numbers. The fourteen ? below are
        // filled by position from the array passed to execSQL, so a new column needs its
        // placeholder and its array entry at the same index.
        sqlInsert += " VALUES (" + cliente.id + ", ";			// clientid
        sqlInsert += "?, ";  			// nombre
        sqlInsert += "?, ";     			// rfc
        sqlInsert += "?, ";			// encargado
        sqlInsert += "?, ";  	// numero
        sqlInsert += "?, ";    	// telefono
        sqlInsert += "?, ";		// movil
        sqlInsert += cliente.latitud + ", ";                	// latidud
        sqlInsert += cliente.longitud + ", ";               	// longitud
        sqlInsert += "?, ";       	// direccion
        sqlInsert += "?, ";             	// key			
        sqlInsert += cliente.order + ", ";						// order
        sqlInsert += "?, ";				// type
        sqlInsert += "?, ";				// cedi
        sqlInsert += "?, ";				// route
        sqlInsert += "?, ";				// visited
        sqlInsert += "?, ";		//horaLlegadaMax
        sqlInsert += "?);";		//horaLlegadaMin
        
        // Only the placeholder form is logged, so client names, phone numbers and addresses stay
        // out of the log.
        Log.d("DBCommands", "storeClient - SQL: " + sqlInsert);
        // Unset text fields are stored as SQL NULL; the arrival times keep the text form that the
        // time-window checks compare.
        db.execSQL(sqlInsert, new Object[] {
                cliente.nombre,
                cliente.rfc,
                cliente.encargado,
                cliente.numeroExterior,
                cliente.telefonoFijo,
                cliente.telefonoMovil,
                cliente.direccion,
                cliente.key,
                cliente.type,
                cliente.cedi,
                cliente.route,
                String.valueOf(cliente.visited),
                String.valueOf(cliente.horaLlegadaMax),
                String.valueOf(cliente.horaLlegadaMin) });
    }

    //-- Clientes visitados
	
	// si la transaccion fue bien entonces procedemos a guardar esto en la BD
	public void storeVisitedCustList(List<Cliente> clients) 
	{
    	// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        
        if (db != null)
        {
	        try {
	            // Configure batch transaction
	            db.beginTransaction();

	            // StoreVisitedCust catches per item, so one failing client is logged and the
	            // remaining ones still commit with the batch.
	            for ( int i=0; i<clients.size(); i++)
		        {
		            //Recorremos todos los clientes y los almacenamos
		            Cliente cliente = clients.get(i);
		            StoreVisitedCust(cliente);
		        }
	            db.setTransactionSuccessful();
	        } 
	        catch (Exception e) {
	            Log.e("DBCommands", "storeClientList  - Exception: " + e.getMessage());
	        }
	        finally {
	            db.endTransaction();
	        }
        }
	}

	public void StoreVisitedCust(Cliente cliente) 
	{
        //Obtenemos una referencia al DB
        SQLiteDatabase db = dbHelp.getWritableDatabase();
		if (db != null) {
		    try {
		    	StoreVisitedCust(cliente, db);
		    }
		    catch (Exception e) {
		        Log.e("DBCommands", "storeClient - Exception: " + e.getMessage());
		    }
		}
		
	}

	/**
	 * Writes five of the Cliente fields. String.valueOf on a null name stores the text "null",
	 * which the visited mapper returns unchanged.
	 */
	private void StoreVisitedCust(Cliente cliente, SQLiteDatabase db) {
        String sqlInsert;
    	
        // Insertamos
        sqlInsert = "INSERT INTO visitedcustomers";
        sqlInsert += " (clientid, nombre, latitud, longitud, vorder)";
        sqlInsert += " VALUES (" + cliente.id + ", ";			// clientid
        sqlInsert += "?, ";  			// nombre
        sqlInsert += cliente.latitud + ", ";                	// latidud
        sqlInsert += cliente.longitud + ", ";               	// longitud
        // The row ends with vorder, taken from cliente.order, which the mappers read back into
        // order.
        sqlInsert += cliente.order + ");";						// order

        db.execSQL(sqlInsert, new Object[] { String.valueOf(cliente.nombre) });

	}
	
    //-- Clientes no visitados

    // si la transaccion fue bien entonces procedemos a guardar esto en la BD
	public void storeNonVisitedCustList(List<Cliente> clients) 
	{
    	// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        
        // The catch is empty, so a batch that fails outside the per-item catch is rolled back with
        // nothing logged.
        if (db != null) {
	        try {
	            // Configure batch transaction
	            db.beginTransaction();

	            for ( int i=0; i<clients.size(); i++)
		        {
		            //Recorremos todos los clientes y los almacenamos
		            Cliente cliente = clients.get(i);
		            StoreNonVisitedCust(cliente);
		        }
	            
	            db.setTransactionSuccessful();
	            
	        } catch (Exception e) {
	            
	        } finally {
	            db.endTransaction();
	        }
        }
	}
    
	public void StoreNonVisitedCust(Cliente cliente) 
	{
        //Obtenemos una referencia al DB
        SQLiteDatabase db = dbHelp.getWritableDatabase();
		if (db != null) {
		    try {
		    	StoreNonVisitedCust(cliente, db);
		    }
		    catch (Exception e) {
		        Log.e("DBCommands", "storeClient - Exception: " + e.getMessage());
		    }
		}
		
	}

	/**
	 * Same shape as StoreVisitedCust, aimed at nonvisitedcustomers. Its visited column is left
	 * NULL, because only five columns are listed.
	 */
	private void StoreNonVisitedCust(Cliente cliente, SQLiteDatabase db) {
        
        String sqlInsert;
    	
        // Insertamos
        sqlInsert = "INSERT INTO nonvisitedcustomers";
        sqlInsert += " (clientid, nombre, latitud, longitud, vorder)";
        sqlInsert += " VALUES (" + cliente.id + ", ";                   // clientid
        sqlInsert += "?, ";                      // nombre
        sqlInsert += cliente.latitud + ", ";                            // latidud
        sqlInsert += cliente.longitud + ", ";                           // longitud
        sqlInsert += cliente.order + ");";                               // order

        db.execSQL(sqlInsert, new Object[] { String.valueOf(cliente.nombre) });

	}

	//-- Banderas (lugares de interes)

	// si la transaccion fue bien entonces procedemos a guardar esto en la BD
	public void storeFlagsList(List<Cliente> clients) 
	{
    	// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        
        // As with the non-visited list, errors outside StoreFlags' own catch roll the batch back
        // without a log line.
        if (db != null) {
	        try {
	            // Configure batch transaction
	            db.beginTransaction();

	            for ( int i=0; i<clients.size(); i++)
		        {
		            //Recorremos todos los clientes y los almacenamos
		            Cliente cliente = clients.get(i);
		            StoreFlags(cliente);
		        }
	            
	            db.setTransactionSuccessful();
	            
	        } catch (Exception e) {
	            
	        } finally {
	            db.endTransaction();
	        }
        }
	}
    
	public void StoreFlags(Cliente cliente) 
	{
        //Obtenemos una referencia al DB
        SQLiteDatabase db = dbHelp.getWritableDatabase();
		if (db != null) {
		    try {
		    	StoreFlags(cliente, db);
		    }
		    catch (Exception e) {
		        Log.e("DBCommands", "storeClient - Exception: " + e.getMessage());
		    }
		}
		
	}
        
	/**
	 * Flags reuse Cliente: id goes to wid, rfc carries the description and type is bound as text.
	 * mapFlagsFromCursor reverses this same mapping.
	 */
	private void StoreFlags(Cliente cliente, SQLiteDatabase db) {
		
        String sqlInsert;
    	
        // Insertamos
        sqlInsert = "INSERT INTO banderas";
        sqlInsert += " (wid, description, latitud, longitud, type)";
        sqlInsert += " VALUES (" + cliente.id + ", ";           // wid
        sqlInsert += "?, ";                  // descripcion
        sqlInsert += cliente.latitud + ", ";                    // latidud
        sqlInsert += cliente.longitud + ", ";                   // longitud
        sqlInsert += "?);";                 // tipo 
		
        // String.valueOf turns a null rfc or type into the text "null" instead of SQL NULL.
        db.execSQL(sqlInsert, new Object[] { String.valueOf(cliente.rfc), String.valueOf(cliente.type) });

	}
	
    //-- Reconstruccion de las tablas
	public void rebuilVisitedCustList() {
 	    
		// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        // The drop and the create run in one transaction, so if the create fails the drop rolls
        // back and the old table and its rows remain.
        if (db != null) {
            // Configure batch transaction
            db.beginTransaction();
	        try {
	            db.execSQL("DROP TABLE IF EXISTS visitedcustomers;");
	            // These columns match the five StoreVisitedCust inserts. The autoincrement id is
	            // assigned by SQLite and not read back by the visited mappers.
	            db.execSQL("CREATE TABLE IF NOT EXISTS visitedcustomers (id integer primary key autoincrement, clientid integer, nombre VARCHAR(255),latitud double NOT NULL, longitud double NOT NULL, vorder integer);");
	            db.setTransactionSuccessful();
	        } catch (Exception e) {
	            
	        } finally {
	            db.endTransaction();
	        }
        }
		
	}


    public void rebuildNonVisitedCustList() {
 	    
		// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        if (db != null) {
            // Configure batch transaction
            db.beginTransaction();
	        try {
	            db.execSQL("DROP TABLE IF EXISTS nonvisitedcustomers;");
	            // Adds a visited column that StoreNonVisitedCust never writes and the non-visited
	            // reader never selects.
	            db.execSQL("CREATE TABLE IF NOT EXISTS nonvisitedcustomers (id integer primary key autoincrement, clientid integer, nombre VARCHAR(255),latitud double NOT NULL, longitud double NOT NULL, vorder integer, visited integer);");
	            db.setTransactionSuccessful();
	        } catch (Exception e) {
	            
	        } finally {
	            db.endTransaction();
	        }
        }
		
	}

    public void rebuildFlagsList() {
		// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        if (db != null) {
            // Configure batch transaction
            db.beginTransaction();
	        try {
	            db.execSQL("DROP TABLE IF EXISTS banderas;");
	            // wid takes a client id and description takes the rfc text, matching what
	            // StoreFlags writes.
	            db.execSQL("CREATE TABLE IF NOT EXISTS banderas (id integer primary key autoincrement, wid long, description VARCHAR(255),latitud double NOT NULL, longitud double NOT NULL, type VARCHAR(40));"); 
	            
	            db.setTransactionSuccessful();
	        } catch (Exception e) {
	            
	        } finally {
	            db.endTransaction();
	        }
        }

	}
	
    /**
     * Dropping the table removes every suggested point, so storeSugRouteLst after this call starts
     * from an empty table.
     */
    public void rebuildSugRouteList() {

		// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        if (db != null) {
            // Configure batch transaction
        	db.beginTransaction();
	        try {
	    		//Eliminamos registros de la tabla de suggestedroute
	            db.execSQL("DROP TABLE IF EXISTS suggestedroute;");
		        //Reconstruimos la tabla de suggestedroute
	            db.execSQL("CREATE TABLE IF NOT EXISTS suggestedroute (pointid integer primary key autoincrement, ptype char(1), time TIMESTAMP, latitude double NOT NULL, longitude double NOT NULL, altitude double);");
	            
	            db.setTransactionSuccessful();
	            Log.d("DBCommands", "REBUILD TABLE suggestedroute OK ...");

	        } catch (Exception e) {
	            Log.e("DBCommands", "REBUILD TABLE suggestedroute - Exception: " + e.getMessage());

	        } finally {
	            db.endTransaction();
	        }
        }
		
	}
	
	
	public void rebuildMasterClientList() {
		// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        if (db != null) {
            // Configure batch transaction
            db.beginTransaction();
	        try {
	            db.execSQL("DROP TABLE IF EXISTS maestroclientes;");
	            
	            //Reconstruimos la tabla de maestroclientes
	            db.execSQL("CREATE TABLE IF NOT EXISTS maestroclientes (id integer primary key autoincrement, clientid integer, nombre VARCHAR(255),rfc VARCHAR(15),numero VARCHAR(10),encargado VARCHAR(255),telefono VARCHAR(10),movil VARCHAR(10),latitud double NOT NULL, longitud double NOT NULL, direccion varchar(255),key VARCHAR(40),vorder integer, type VARCHAR(10),cedi VARCHAR(50),route varchar(50),visited integer,horaLlegadaMax varchar(50),horaLlegadaMin varchar(50));");
	            
	            db.setTransactionSuccessful();
	            Log.d("DBCommands", "REBUILD TABLE maestroclientes OK ...");

	        } catch (Exception e) {
	            Log.e("DBCommands", "REBUILD TABLE maestroclientes - Exception: " + e.getMessage());

	        } finally {
	            db.endTransaction();
	        }
        }

	}

    public void rebuildItineraryList() {
 	    
		// Get a database reference
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        if (db != null) {
            // Configure batch transaction
            db.beginTransaction();
	        try {
	            db.execSQL("DROP TABLE IF EXISTS itinerario;");
	            
	            //Reconstruimos la tabla de itinerario
	            db.execSQL("CREATE TABLE IF NOT EXISTS itinerario (id integer primary key autoincrement, orden integer, clientid integer, clientname VARCHAR(255),latitude double NOT NULL, longitude double NOT NULL)");
	            
	            db.setTransactionSuccessful();
	            Log.d("DBCommands", "REBUILD TABLE itinerario OK ...");

	        } catch (Exception e) {
	            Log.e("DBCommands", "REBUILD TABLE itinerario - Exception: " + e.getMessage());

	        } finally {
	            db.endTransaction();
	        }
        }
		
	}

    public ArrayList<Cliente> getStoredClientList() {
    	ArrayList<Cliente> clientes = new ArrayList<Cliente>();
    	
    	// The selection order sets mapClientFromCursor's indices; visited comes before vorder
    	// here, unlike the insert's column order.
    	String sqlQuery = "SELECT clientid, nombre, rfc, encargado, numero, telefono, movil, latitud, longitud, direccion, visited, vorder, horaLlegadaMax, horaLlegadaMin FROM maestroclientes";
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        try {
	        if (db != null) {
	            Cursor cursor = db.rawQuery(sqlQuery, null);
	            
	            // The loop ends when moveToNext finds no more rows; an empty table gives an empty
	            // list. Any exception is logged, and the rows read so far are returned.
	            while (cursor != null  && cursor.moveToNext()) {
	
	            	Cliente cliente = mapClientFromCursor(cursor); 
	            	clientes.add(cliente);
	            }
	            cursor.close();
	        }
        } catch (Exception e) {
        	Log.e("DBCommands", "getStoredClientList() - Error: " + e.getMessage());
        }
    	
        return clientes;
    }

   /**
    * Recupera el cliente visitado segun su ID
    * @param strClientID ID del Cliente a buscar
    * @return La información del cliente de estar visitado o null  
    */
   public Cliente getVisitedCustByID(String strClientID){
   
    	Cliente cliente = new Cliente();
    	
    	// -- conformamos la sentencia SQL
    	String sqlQuery = "SELECT clientid, nombre, latitud, longitud, vorder FROM ";
    	sqlQuery += "visitedcustomers";
    	sqlQuery += " WHERE clientid = ?";
    	
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        if (db != null) {
            try {
            	
                // The id is bound as text and compared with the integer clientid; only the first
                // matching row is mapped.
                Cursor cursor = db.rawQuery(sqlQuery, new String[] { String.valueOf(strClientID) });
                if ( cursor.moveToFirst()) {
                	cliente = mapVisitedCustFromCursor(cursor); 
                	cursor.close();
                }
                else{
                	cursor.close();
                	// No matching row gives null rather than an empty Cliente.
                	return null;
                }
            	
            } catch (Exception e) {
                
            	Log.e("DBCommands", "getStoredClientList() - Error: " + e.getMessage());
            }
        }    	
        return cliente;
    }
    
    /**
     * Recupera el cliente visitado segun su nombre
     * @param strClientName Nombre del Cliente a buscar
     * @return La información del cliente visitado o null
     */
    public Cliente getVisitedCustByName(String strClientName)
    {
    	Cliente cliente = new Cliente();
    	
    	// -- conformamos la sentencia SQL
    	String sqlQuery = "SELECT clientid, nombre, latitud, longitud, vorder FROM ";
    	sqlQuery += "visitedcustomers";
    	sqlQuery += " WHERE nombre = ?";
    	
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        if (db != null) {
            try {
            	
                // Name matching is exact and case-sensitive; when visitedcustomers holds the same
                // name twice, the first row returned wins.
                Cursor cursor = db.rawQuery(sqlQuery, new String[] { String.valueOf(strClientName) });
                if ( cursor.moveToFirst()) {
                	cliente = mapVisitedCustFromCursor(cursor); 
                	cursor.close();
                }
                else { 
                	cursor.close();
                	return null;
                }
            	
            } catch (Exception e) {
                
            	Log.e("DBCommands", "getStoredClientList() - Error: " + e.getMessage());
            }
        }    	
        return cliente;
    }
    
    /**
     * Obtiene el numero de visitas
     * @return El numero de clientes visitados
     */
    public int getNumVisits() {
    	int nRetVal = 0;
    	
    	String sqlQuery;
    	sqlQuery = "SELECT * FROM visitedcustomers";
    	
    	try{
	    	SQLiteDatabase db2 = dbHelp.getReadableDatabase();
	    	Cursor cursorResults;		
	    	cursorResults = db2.rawQuery(sqlQuery, null);		 
	    	
	    	// The count comes from the cursor's row count, since every column is selected only to
	    	// be counted. Any error leaves the result at 0.
	    	nRetVal = cursorResults.getCount();
	    	cursorResults.close();    	
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return nRetVal;    	
    }    

    /**
     * Obtiene el valor de los No visitados
     * @return El numero de clientes no visitados
     */
    public int getNumNoVisits() {
    	int nRetVal = 0;
    	
    	String sqlQuery;
    	// Rows with clientid 0 or 9999999 are not counted, and getNumAssigned applies the same
    	// exclusion, so the two counts cover the same set of clients.
    	sqlQuery = "SELECT * FROM nonvisitedcustomers WHERE clientid!=9999999 AND clientid!=0";
    	
    	try{
	    	SQLiteDatabase db2 = dbHelp.getReadableDatabase();
	    	Cursor cursorResults;		
	    	cursorResults = db2.rawQuery(sqlQuery, null);		 
	    	
	    	nRetVal = cursorResults.getCount();
	    	cursorResults.close();    	
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return nRetVal;    	
    }    

    /**
     * Obtiene el numero de eventos capturados
     * @return El numero de eventos capturados
     */
    public int getNumEvents() {
    	int nRetVal = 0;
    	
    	String sqlQuery;
    	// Every flag row counts here, with no clientid filter, unlike the non-visited and assigned
    	// counts.
    	sqlQuery = "SELECT * FROM banderas";
    	
    	try{
	    	SQLiteDatabase db2 = dbHelp.getReadableDatabase();
	    	Cursor cursorResults;		
	    	cursorResults = db2.rawQuery(sqlQuery, null);		 
	    	
	    	nRetVal = cursorResults.getCount();
	    	cursorResults.close();    	
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return nRetVal;    	
    }    
    
    /**
     * Obtiene el valor de los asignados
     * @return El numero de clientes asignados
     */
    public int getNumAssigned() {
    	int nRetVal = 0;
    	
    	String sqlQuery;
    	// Uses the same clientid exclusion as getNumNoVisits.
    	sqlQuery = "SELECT * FROM maestroclientes WHERE clientid!=9999999 AND clientid!=0";
    	
    	try{
	    	SQLiteDatabase db2 = dbHelp.getReadableDatabase();
	    	Cursor cursorResults;		
	    	cursorResults = db2.rawQuery(sqlQuery, null);		 
	    	
	    	nRetVal = cursorResults.getCount();
	    	cursorResults.close();    	
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return nRetVal;    	
    }    
    
    public ArrayList<Cliente> getStoredVisitedCustList() {
    	ArrayList<Cliente> clientes = new ArrayList<Cliente>();
    	
    	String sqlQuery = "SELECT clientid, nombre, latitud, longitud, vorder FROM visitedcustomers";
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        try {
	        if (db != null) {
	            Cursor cursor = db.rawQuery(sqlQuery, null);
	            
	            // The same loop as getStoredClientList, using the five-column mapper; errors are
	            // logged, and the rows read so far are returned.
	            while (cursor != null  && cursor.moveToNext()) {
	
	            	Cliente cliente = mapVisitedCustFromCursor(cursor); 
	            	clientes.add(cliente);
	            }
	            cursor.close();
	        }
        } catch (Exception e) {
        	Log.e("DBCommands", "getStoredClientList() - Error: " + e.getMessage());
        }
    	
        return clientes;
    }
    
    /**
     * Indices 0 to 4 follow the SELECT order clientid, nombre, latitud, longitud, vorder shared by
     * the visited and non-visited queries.
     */
    private Cliente mapVisitedCustFromCursor(Cursor cursor) {
    	Cliente cliente = new Cliente();
                
        cliente.id = cursor.getLong(0);
        cliente.nombre = cursor.getString(1);
        cliente.latitud = cursor.getDouble(2);
        cliente.longitud = cursor.getDouble(3); 
        cliente.order = cursor.getInt(4);
        
        return cliente;
    }    

    public ArrayList<Cliente> getStoredNonVisitedCustList() {
    	ArrayList<Cliente> clientes = new ArrayList<Cliente>();
    	
    	String sqlQuery = "SELECT clientid, nombre, latitud, longitud, vorder FROM nonvisitedcustomers";
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        try {
	        if (db != null) {
	            Cursor cursor = db.rawQuery(sqlQuery, null);
	            
	            while (cursor != null  && cursor.moveToNext()) {
	
	            	Cliente cliente = mapNonVisitedCustFromCursor(cursor); 
	            	clientes.add(cliente);
	            }
	            cursor.close();
	        }
        } catch (Exception e) {
        	Log.e("DBCommands", "getStoredClientList() - Error: " + e.getMessage());
        }
    	
        return clientes;
    }
    
    /**
     * Identical to mapVisitedCustFromCursor, because both customer tables are queried with the
     * same five columns in the same order.
     */
    private Cliente mapNonVisitedCustFromCursor(Cursor cursor) {
    	Cliente cliente = new Cliente();
                
        cliente.id = cursor.getLong(0);
        cliente.nombre = cursor.getString(1);
        cliente.latitud = cursor.getDouble(2);
        cliente.longitud = cursor.getDouble(3); 
        cliente.order = cursor.getInt(4);
        
        return cliente;
    }    
    
    public ArrayList<Cliente> getFlagsList() {
    	ArrayList<Cliente> clientes = new ArrayList<Cliente>();
    	
    	String sqlQuery = "SELECT wid, description, latitud, longitud, type FROM banderas";
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        try {
	        if (db != null) {
	            Cursor cursor = db.rawQuery(sqlQuery, null);
	            
	            while (cursor != null  && cursor.moveToNext()) {
	
	            	Cliente cliente = mapFlagsFromCursor(cursor); 
	            	clientes.add(cliente);
	            }
	            cursor.close();
	        }
        } catch (Exception e) {
        	Log.e("DBCommands", "getStoredClientList() - Error: " + e.getMessage());
        }
    	
        return clientes;
    }
    
    /**
     * The reverse of StoreFlags: description returns to rfc and type to type, with wid as the id.
     */
    private Cliente mapFlagsFromCursor(Cursor cursor) {
    	Cliente cliente = new Cliente();
                
        cliente.id = cursor.getLong(0);
        cliente.rfc = cursor.getString(1);
        cliente.latitud = cursor.getDouble(2);
        cliente.longitud = cursor.getDouble(3); 
        cliente.type = cursor.getString(4);
        
        return cliente;
    }    
    
    /**
     * Fills the 14 selected columns by index; fields that are not selected, such as key, type,
     * cedi and route, keep Cliente's defaults.
     */
    private Cliente mapClientFromCursor(Cursor cursor) {
    	Cliente cliente = new Cliente();
                
        cliente.id = cursor.getLong(0);
        cliente.nombre = cursor.getString(1);
        cliente.rfc = cursor.getString(2);
        cliente.encargado = cursor.getString(3);
        cliente.numeroExterior = cursor.getString(4);
        cliente.telefonoFijo = cursor.getString(5);
        cliente.telefonoMovil = cursor.getString(6);
        cliente.latitud = cursor.getDouble(7); 
        cliente.longitud = cursor.getDouble(8);
        cliente.direccion = cursor.getString(9);
        cliente.visited = cursor.getInt(10); 
        cliente.order = cursor.getInt(11);
        cliente.horaLlegadaMax = cursor.getString(12);
        cliente.horaLlegadaMin = cursor.getString(13);
        
        return cliente;
    }
    
    public ArrayList<Itinerary> getItineraryList() {
    	ArrayList<Itinerary> itineraryList = new ArrayList<>();
    	// id is read as well, so each Itinerary carries the row id SQLite assigned on insert.
    	String sqlQuery = "SELECT id, orden, clientid, clientname, latitude, longitude FROM itinerario";
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        try {
	        if (db != null) {
	            Cursor cursor = db.rawQuery(sqlQuery, null);
	            
	            while (cursor != null  && cursor.moveToNext()) {
	
	            	Itinerary itinerario = mapItineraryFromCursor(cursor);
	            	itineraryList.add(itinerario);
	            }
	            cursor.close();
	        }
        } catch (Exception e) {
        	Log.e("DBCommands", "getItineraryList() - Error: " + e.getMessage());
        }

        return itineraryList;
    }
    
    private Itinerary mapItineraryFromCursor(Cursor cursor) {
    	Itinerary itinerary = new Itinerary();

    	itinerary.setId(cursor.getInt(0));
    	itinerary.setOrden(cursor.getInt(1));
    	// clientid is read as a long, matching the long that getClientId supplies when
    	// storeItinerary writes the row.
    	itinerary.setClientId(cursor.getLong(2));
    	itinerary.setClientName(cursor.getString(3));
    	itinerary.setLatitude(cursor.getDouble(4));
    	itinerary.setLongitude(cursor.getDouble(5));
        
        return itinerary;
    }
    
    //Guarda el itineario del dia (la lista de clientes con el orden en el que 
    // se visitaran el dia de hoy)
	public void storeItineraryList(ArrayList<Itinerary> itineraryList) 
	{
		// Get a database reference
	    SQLiteDatabase db = dbHelp.getWritableDatabase();
	    
	    if (db != null) {
	        try {
	            // Configure batch transaction
	            db.beginTransaction();
	
	            // storeItinerary catches per item, so an itinerary entry that fails is logged and
	            // skipped while the rest commit.
	            for ( int i=0; i<itineraryList.size(); i++)
		        {
		            //creamos el objeto Itinerary
		        	Itinerary itinerary = itineraryList.get(i);
		        	storeItinerary(itinerary);
		        }
	            db.setTransactionSuccessful();
	            
	        } catch (Exception e) {
	        	Log.e("DBCommands", "storeClientList  - Exception: " + e.getMessage());
	        } finally {
	            db.endTransaction();
	        }
	    }		
	}
	
	public void storeItinerary(Itinerary itinerary) 
	{
		//Obtenemos una referencia al DB
	    SQLiteDatabase db = dbHelp.getWritableDatabase();
		if (db != null) {
		    try {
		    	storeItinerary(itinerary, db);
		    }
		    catch (Exception e) {
		        Log.e("DBCommands", "storeItinerary - Exception: " + e.getMessage());
		    }
		}		
	}

	public void storeItinerary(Itinerary itinerary, SQLiteDatabase db) {
	    String sqlInsert;
		
	    // Insertamos
	    sqlInsert = "INSERT INTO itinerario (orden, clientid, clientname, latitude, longitude) VALUES (";
	    // orden, clientId, latitude and longitude are joined in as numbers; only the client name
	    // is bound.
	    sqlInsert += itinerary.getOrden() + ", ";           // orden
	    sqlInsert += itinerary.getClientId() + ", ";       // clientid
	    sqlInsert += "?, ";     // clientname
	    sqlInsert += itinerary.getLatitude() + ", ";        // latidud
	    sqlInsert += itinerary.getLongitude() + ")";        // longitud
	    
	    Log.d("DBCommands", "storeItinerary - SQL: " + sqlInsert);
	    // String.valueOf stores a null name as the text "null"; mapItineraryFromCursor returns it
	    // as it is.
	    db.execSQL(sqlInsert, new Object[] { String.valueOf(itinerary.getClientName()) });		
	}
	
	public FastConfigurationRecord getSpecialConfigurationRecord() 
	{
		FastConfigurationRecord fcr = null;

    	// Reads the same columns and first row as getStoredConfigurationRecord and builds the
    	// record the same way, returning null when configdata is empty.
    	String sqlQuery = "SELECT clientid, name, email, latitude, longitude, distCenter, fleet, zone, route, machineid, lastlogin FROM ";
    	sqlQuery += "configdata";

        SQLiteDatabase db = dbHelp.getReadableDatabase();
        
        if (db != null) {
            try {
                Cursor cursor = db.rawQuery(sqlQuery, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
	                	fcr = new FastConfigurationRecord();
	                	
	                	fcr.clientid = cursor.getInt(0);
	                	fcr.name = cursor.getString(1).toCharArray();
	                	fcr.email = cursor.getString(2).toCharArray();
	                	fcr.latitude = cursor.getFloat(3);
	                	fcr.longitude = cursor.getFloat(4);
	                	fcr.distCenter = cursor.getString(5).toCharArray();
	                	fcr.fleet = cursor.getString(6).toCharArray();
	                	fcr.zone = cursor.getString(7).toCharArray();
	                	fcr.route = cursor.getInt(8);
	                	fcr.machineid = cursor.getString(9).toCharArray();
	                	fcr.lastlogin = cursor.getString(10).toCharArray();
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
            	Log.e("DBCommands", "getStoredConfigurationRecord() - Error: " + ex.getMessage());
            }
            
        }
		
		return fcr;
	}	

}
