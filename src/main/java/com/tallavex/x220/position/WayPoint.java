/*
 * A sale record attached to a FastPoint, with client id, names, sale times and total, and six free
 * character fields.
 */
package com.tallavex.x220.position;

import java.util.Date;

public class WayPoint
{
	
	public byte idcliente;
	public String WPName;
	
	public String WPImageFileName;
	
	public char[] NomNegocio;

	public Date StartSale;
	public Date EndSale;
	public float TotalSale;

	public char[] field01;
	public char[] field02;
	public char[] field03;
	public char[] field04;
	public char[] field05;
	public char[] field06;
	
	public String EncodeEncuestaFromRecord()
	{
		// Builds @8: followed by eight single-quoted, comma-separated values, e.g. idcliente 5,
		// NomNegocio "Shop" and fields "a" to "f" give @8:'5','Shop','a','b','c','d','e','f'.
		// NomNegocio and all six fields must be non-null, and quotes inside them are not escaped.
		String strRetVal = "";
		strRetVal += "@";
		strRetVal += String.valueOf(8);
		strRetVal += ":";

		//Id Cliente
		strRetVal += "'";
		// idcliente is a signed byte, so values above 127 print as negative numbers.
		strRetVal += String.valueOf(this.idcliente);
		strRetVal += "'";

		//Nombre del Negocio
		strRetVal += ",";
		strRetVal += "'";
		strRetVal += new String(this.NomNegocio);
		strRetVal += "'";
	
		strRetVal += ",";
		strRetVal += "'";
		strRetVal += new String(this.field01);
		strRetVal += "'";
		
		strRetVal += ",";
		strRetVal += "'";
		strRetVal += new String(this.field02);
		strRetVal += "'";
		
		strRetVal += ",";
		strRetVal += "'";
		strRetVal += new String(this.field03);
		strRetVal += "'";
		
		strRetVal += ",";
		strRetVal += "'";
		strRetVal += new String(this.field04);
		strRetVal += "'";
		
		strRetVal += ",";
		strRetVal += "'";
		strRetVal += new String(this.field05);
		strRetVal += "'";
		
		strRetVal += ",";
		strRetVal += "'";
		strRetVal += new String(this.field06);
		strRetVal += "'";
		
		return (strRetVal);
	}
}
