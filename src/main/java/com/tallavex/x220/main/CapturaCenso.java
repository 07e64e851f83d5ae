/*
 * Records one client visit. It shows the client passed in by the caller, lets the user take a
 * photo and optionally edit the client's time window, and on save stores the survey as a FastPoint
 * in the shared track repository and marks the client visited in the database. A GPS listener
 * keeps the latest fix in the static position, which is copied as the photo location when a
 * picture returns. saveData compares that photo location with the client's coordinates before it
 * lets saveCapture run. Photo state, the visit start time and the time-window flag live in static
 * fields that onCreate resets for each visit, and results from the camera and the time-window
 * editor arrive through onActivityResult, keyed by the two request codes.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallavex.x220.position.Coordinates;
import com.tallavex.x220.position.FastPoint;
import com.tallavex.x220.position.Position;
import com.tallavex.x220.position.TrackApplication;
import com.tallavex.x220.position.TrackRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements LocationListener so the updates requested in onCreate are delivered to
 * onLocationChanged on this activity.
 */
public class CapturaCenso extends Activity implements LocationListener {

/**
 * Largest allowed distance between photo and client, in the units returned by getDistanceToPhoto;
 * a photo at 0.04 or farther triggers photoOutOfProxDialog instead of saving.
 */
protected static final double PHOTO_DISTANCE_THRESHOLD = 0.04; 
	
/**
 * Repository that saveCapture adds the finished FastPoint to; it is replaced from a new
 * TrackApplication in each onCreate and is also handed to CommService by startCommService.
 */
public static TrackRepository tracking = null;
static final private int REQUEST_EDIT_TIMEWINDOW = 2;
static final private int REQUEST_IMAGE_CAPTURE = 1;
/**
 * True only when a picture was returned and written to imgFile; saveData and saveCapture read it
 * to decide on the proximity check, the icon type and the stored file path.
 */
static public boolean photoFlag = false;
static public Bitmap imageBitmap = null;
static public File imgFile = null; // Informaciòn del archivo
/**
 * Latest GPS fix written by onLocationChanged; it stays null until a non-null location arrives.
 */
static private Position position = null;
/**
 * Visit start time, kept static so it survives recreation of the activity; it becomes StartSale
 * and the first half of the visit-length entry.
 */
private static Date start = null;

protected static String strInSeqVstOk = "CENSO_INSEQUENCE_VISIT_OK";
protected static String strDestNoSale = "CENSO_DESTINATION_NOSALE";
protected static boolean bVisitOutOfProx = false;
private double dblParamCliLat, dblParamCliLng;
private String strParamCliID, strParamCliName;
/**
 * Whether the client has a time window; without one, the edit menu item only shows an information
 * dialog.
 */
private static boolean bHasTW = false;
/**
 * Becomes true only after EditTimewindow returns RESULT_OK, which adds the time-window values to
 * field06.
 */
private static boolean bEditTW = false;

/**
 * Time-window values returned by EditTimewindow, 0 if an extra is missing; they are written to
 * field06 in arrival, service, departure order.
 */
private int nArrivalTime = 0;
private int nDepartureTime = 0;
private int nServiceTime = 0;

// Location/position
private LocationManager locationManager;

private SharedPreferences preferences;
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Each creation builds a new TrackApplication and publishes its repository through the static
    // tracking field.
    trackingStore = new TrackApplication(this);
    tracking = trackingStore.repository;
	setContentView(R.layout.captura_censo);
	imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
	// The static photo and visit flags would otherwise carry over from the previous visit, so they
	// are cleared before the caller's extras are read.
	imageBitmap = null; 
	photoFlag = false; // remove all previous photo references
	bVisitOutOfProx = false;
	imgPhoto.invalidate();
	bEditTW = false;		
	final Button btnSave = (Button) findViewById (R.id.btnSave);
    final Button btnCamera = (Button) findViewById (R.id.btnCamera);
    final Button btnMenu = (Button) findViewById(R.id.btnMenu);
    
    btnMenu.setOnClickListener (new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			openOptionsMenu();
		}    	
    });
    
    btnSave.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	saveCaptureDialog();
        }    	 
    });
    
    btnCamera.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
    	  dispatchTakePictureIntent();
        }    	 
    });
    
    // Capture time-window of a point
    if (start == null || savedInstanceState == null) {
        // A fresh launch (no saved state) or a missing start time starts the visit clock now; on
        // recreation with saved state the earlier start is kept, so rotating the screen does not
        // reset the visit length.
        Calendar c = Calendar.getInstance();		
    	start = c.getTime();    	 
    }
    //---- End    
    
	locationManager = (LocationManager)getSystemService (Context.LOCATION_SERVICE);   	
    
	Criteria criteria = new Criteria();
	criteria.setAccuracy(Criteria.ACCURACY_FINE);
	// With enabledOnly false, getBestProvider may name a provider that is currently disabled;
	// updates with zero minimum time and distance deliver every fix to onLocationChanged.
	String bestGPSProvider = locationManager.getBestProvider(criteria, false);
  	locationManager.requestLocationUpdates (bestGPSProvider, 0, 0, this);  				    		
    
  	// Initialize the position with the last known location, if any
    position = null;
    // The last known location can be null, in which case onLocationChanged only logs and position
    // stays null until a real update arrives.
    onLocationChanged (locationManager.getLastKnownLocation(bestGPSProvider));
    
    	final EditText txtBusinessName = (EditText)findViewById(R.id.txtBusinessName);
    	final EditText txtClientID = (EditText)findViewById(R.id.txtClientID);

    	// Use the Intent that started this activity 
        Intent rcvIntent = getIntent();

        // Extract the parameters that were passed into this activity
        Bundle rcvBndl = rcvIntent.getExtras();
        // Without extras the text fields stay editable, and the client ID, name and coordinates
        // keep their defaults of null and 0.0.
        if (rcvBndl != null)
        {
        	// Get the function parameters and populate the local variables
        	strParamCliID = (String)rcvBndl.get("clientID");
        	strParamCliName = (String)rcvBndl.get("clientName");
        	// These casts unbox the extras, so the caller must supply clientLat, clientLng, bHasTW
        	// and bOutOfProx; a missing key yields null and a NullPointerException here.
        	dblParamCliLat = (Double)rcvBndl.get("clientLat");
        	dblParamCliLng = (Double)rcvBndl.get("clientLng");
        	bHasTW = (Boolean)rcvBndl.get("bHasTW");
        	bVisitOutOfProx = (Boolean)rcvBndl.get("bOutOfProx");

        	// Add content to the UI
        	txtBusinessName.setText(strParamCliName);        	
        	// Disabling the fields only affects the display: saveCapture stores strParamCliID and
        	// strParamCliName, not the text in these views.
        	txtBusinessName.setEnabled(false);    

        	txtClientID.setText(strParamCliID);
        	txtClientID.setEnabled(false);
        }
        
        if (bVisitOutOfProx){
        	Toast.makeText(this, getResources().getString(R.string.VisitOutOfProx), Toast.LENGTH_LONG).show();
        }
        
	}

@Override
public boolean onCreateOptionsMenu (Menu menu) {
    int menuLayout = R.menu.captura_censo_menu;
    MenuInflater inflater = getMenuInflater ();
    inflater.inflate(menuLayout, menu);
	return true;
	}

@Override
public boolean onOptionsItemSelected (MenuItem item) {
    switch (item.getItemId()) {
    	case R.id.editTimeWindow:
    			showCaptureTWDialog();     			
    			break;
            
        case R.id.cancel:
            cancelCaptureDialog();
            break;
        }
		return false;    	
	}

private TrackApplication trackingStore;

public void showCaptureTWDialog(){
	  	
	// A client without a time window only gets an informational dialog whose button does nothing;
	// otherwise EditTimewindow opens, and its result is handled in onActivityResult under
	// REQUEST_EDIT_TIMEWINDOW.
	if(!bHasTW){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);	  
		alert.setTitle(R.string.demoRegAlert);
		alert.setMessage(R.string.custHasNoTW);
	  	PositiveHandler positiveHandler = new PositiveHandler();
	  	alert.setPositiveButton(getResources().getString(R.string.accept_button), positiveHandler);
	  	AlertDialog alertDialog = alert.create();
	  	alertDialog.show();	
	  	return;
	  }
	
   // Let the user edit the time-window of the client
   Intent intent = new Intent(CapturaCenso.this, EditTimewindow.class);   
   startActivityForResult(intent, REQUEST_EDIT_TIMEWINDOW);    	
   
  }

public class PositiveHandler implements DialogInterface.OnClickListener {
	  public void onClick(DialogInterface dialog, int whichButton){
	  }
}

/**
 * Shared confirmation for the cancel menu item and the back key: Yes returns a cancelled result to
 * the caller, and No dismisses the dialog and keeps the capture open.
 */
public void cancelCaptureDialog(){
	  AlertDialog.Builder alert = new AlertDialog.Builder(this);
	  
	  alert.setTitle(R.string.CancelWindowTitle);
	  alert.setMessage(R.string.cancelWaypointCapture);
	  PositiveCancelHandler positiveCancelHandler = new PositiveCancelHandler();
	  alert.setPositiveButton(getResources().getString(R.string.btnYes), positiveCancelHandler);
	  NegativeCancelHandler negativeCancelHandler = new NegativeCancelHandler();
	  alert.setNegativeButton(getResources().getString(R.string.btnNo), negativeCancelHandler);

	  AlertDialog alertDialog = alert.create();
	  alertDialog.show();
	}

public class PositiveCancelHandler implements DialogInterface.OnClickListener {
	  public void onClick(DialogInterface dialog, int whichButton){
		  returnToCallerActivity();
		  finish();
	  }
	}

public class NegativeCancelHandler implements DialogInterface.OnClickListener {
	  public void onClick(DialogInterface dialog, int whichButton){
	   dialog.cancel();
	  }
	}
	
//*******************************************************************************//
// Returns an empty, cancelled result to the caller and closes this activity.
//*******************************************************************************//
public void returnToCallerActivity(){
	String strRetVar = "";
	
	// Prepare to return the results to the caller
  Intent returnIntent = new Intent();
  // The empty STR_INPUT_PARAM extra goes back with RESULT_CANCELED, so the caller receives no
  // visit data.
  returnIntent.putExtra("STR_INPUT_PARAM", strRetVar);
  setResult (RESULT_CANCELED, returnIntent);
  finish();
  return;
}

public void photoMissingDialog (){
	  AlertDialog.Builder alert = new AlertDialog.Builder(this);
	  
	  alert.setTitle(R.string.demoRegAlert);
	  // Shown when an out-of-proximity visit is saved without a photo; the button only closes the
	  // dialog, so the user can take the picture and save again.
	  alert.setMessage(R.string.VisitOutOfProx);
	  PositiveHandler2 positiveHandler = new PositiveHandler2();
	  alert.setPositiveButton(getResources().getString(R.string.btnYes), positiveHandler);	  
	  AlertDialog alertDialog = alert.create();
	  alertDialog.show();
	}

public class PositiveHandler2 implements DialogInterface.OnClickListener {
	  public void onClick(DialogInterface dialog, int whichButton){
		  // Do nothing ...
	  }
	}


public void saveCaptureDialog(){
	saveData();
}


/**
 * Checks run in this order: an out-of-proximity visit with no photo is blocked, a photo is checked
 * against the client location, and otherwise the visit is saved directly. For example, photoFlag
 * false and bVisitOutOfProx false go straight to saveCapture.
 */
public void saveData(){

	// A visit out of proximity requires a photo
	if (photoFlag == false && bVisitOutOfProx){
		photoMissingDialog();
		
	}else {
		
		if (photoFlag) {
			// Photo and client coordinates that differ by 0.0003 in latitude and 0.0002 in
			// longitude give about 0.0373, which is below the threshold, so the visit is saved.
			double dDistanceToPhoto = getDistanceToPhoto (dPhotoLat, dPhotoLng, dblParamCliLat, dblParamCliLng);
			if (dDistanceToPhoto >= PHOTO_DISTANCE_THRESHOLD) {
				// The distance is scaled by 1000 and truncated for the message, so 0.0527 is shown
				// as 52.
				String strDistanceToPhoto = String.valueOf(((int)(dDistanceToPhoto*1000)));
				photoOutOfProxDialog (strDistanceToPhoto);    			
			} else {
				saveCapture(); // within proximity
			}    			
		} else {
			saveCapture(); // no photo    			
		}    		    	
	}
	
} //saveData


/**
 * Builds the survey record from the form and the caller's extras, adds it to the track repository,
 * marks the client visited in the database, and then opens MapActivity. It requires a non-null
 * strParamCliName and a numeric strParamCliID from the caller.
 */
private void saveCapture(){

	//********************************************************************************************************************
    //------- SAVE THE COMPLETED SURVEY HERE ---------
	//********************************************************************************************************************
	
	Spinner spnVisitType = (Spinner)findViewById(R.id.spnVisitType);
	
	// The selected spinner text becomes field01; getSelectedItem returns null when the spinner has
	// no entries.
	String selectedItem = (String)spnVisitType.getSelectedItem().toString();
	String visit_type = selectedItem;
	
	EditText txtVisitComments = (EditText)findViewById(R.id.txtVisitComments);
	String strComments = txtVisitComments.getText().toString().trim();
	
	EditText txtField03 = (EditText)findViewById(R.id.txtField03);
	String strField03 = txtField03.getText().toString().trim();

	EditText txtField04 = (EditText)findViewById(R.id.txtField04);
	String strField04 = txtField04.getText().toString().trim();
	
	EditText txtField05 = (EditText)findViewById(R.id.txtField05);
	String strField05 = txtField05.getText().toString().trim();

	// Capture time-window of a point
	Calendar c = Calendar.getInstance();		
	// This moment closes the visit: it becomes the FastPoint timestamp, EndSale and the second
	// half of the visit-length entry.
	Date currentTime = c.getTime();
	//---- End
	
	MapActivity.WaypointCount++; // Increase the number of the waypoints

	// Store the client location and the survey data as a FastPoint
	FastPoint fastPoint = new FastPoint();
	Coordinates paramCoords = new Coordinates();
	paramCoords.Latitude = dblParamCliLat;
	paramCoords.Longitude = dblParamCliLng;
	fastPoint.setCoords(paramCoords);			
	
	fastPoint.Sale.WPName = strParamCliID; // Waypoint name
	// 'i' marks a point with a photo and 'W' a plain waypoint.
	fastPoint.PointType = photoFlag ? 'i' : 'W'; // Define the icon
	
	fastPoint.Timestamp = currentTime;
	
	// The byte cast keeps only the low 8 bits of the waypoint count, so a count of 200 is stored
	// as -56.
	fastPoint.Sale.idcliente = (byte) MapActivity.WaypointCount;	
	fastPoint.Sale.NomNegocio = strParamCliName.toCharArray();
	
	fastPoint.Sale.field01 = (char[]) visit_type.toCharArray();
	fastPoint.Sale.field02 = (char[]) strComments.toCharArray();	
	fastPoint.Sale.field03 = (char[]) strField03.toCharArray();	
	fastPoint.Sale.field04 = (char[]) strField04.toCharArray();	
	fastPoint.Sale.field05 = (char[]) strField05.toCharArray();
	// Read from the default shared preferences; false when the preference was never set.
	boolean rememberSlave = preferences.getBoolean("rememberSlave", false);
	
	// field06 holds "@"-separated flags followed by the visit length
	String strField06Value = "";
    // Example with every flag set:
    // @slavemode@outofprox@timewindow?480?30?510@visitlength?09:15:00&09:42:10, where 480, 30 and
    // 510 are the arrival, service and departure values.
    if (rememberSlave)
    	strField06Value += "@slavemode";
    
    if (bVisitOutOfProx)//flag a visit out of proximity distance
    	strField06Value += "@outofprox";    	
      
    if (bEditTW){//the user modified the time-window
   	 	strField06Value += "@timewindow?";
    	strField06Value += String.valueOf(nArrivalTime) + "?";
    	strField06Value += String.valueOf(nServiceTime) + "?";
    	strField06Value += String.valueOf(nDepartureTime);
    }

    String strTb = getTimeInHMSformat(start);
    String strTe = getTimeInHMSformat(currentTime);
 	strField06Value += "@visitlength?";    	
 	strField06Value += strTb + "&";
 	strField06Value += strTe;  	 	  						
	fastPoint.Sale.field06 = (char[]) strField06Value.toCharArray();
	
	fastPoint.Sale.StartSale = start;
	fastPoint.Sale.EndSale = currentTime;

	// imgFile is read only when photoFlag is true, which after savePictureFile means the file was
	// written; otherwise an empty path is stored.
	String photoPath = photoFlag ? imgFile.getAbsolutePath() : "";
	fastPoint.Sale.WPImageFileName = (String) photoPath;			
	tracking.add(fastPoint);
 			            
	//add/store a sQL visit
	Cliente vc = new Cliente();
	// Long.valueOf throws NumberFormatException when the client ID is not a decimal number, and by
	// then the FastPoint has already been added to the repository.
	vc.id = Long.valueOf(strParamCliID);
	vc.nombre = strParamCliName; 
	vc.latitud = dblParamCliLat;
	vc.longitud = dblParamCliLng; 			            			           			           
	ClientVisited(vc);
	// The pending-visit entry is looked up by client name, not by ID.
	DelNonVisitCustByName(vc.nombre);
	
    // Clear the captured image
	imageBitmap = null;
     
    Intent iMapActivity = new Intent(CapturaCenso.this, MapActivity.class);
    // Rather than returning a result to the caller, a new MapActivity is started with
    // clieVisitedTrue in STR_INPUT_PARAM, and this activity is finished.
    iMapActivity.putExtra("STR_INPUT_PARAM", "clieVisitedTrue");    	 
    startActivity(iMapActivity);
    finish();
	
}



private String getTimeInHMSformat (Date dtInputDT) {

	// Uses a 24-hour clock, so 9:05 pm gives 21:05:00.
	String strRetVal = DateFormat.format("HH:mm:ss", dtInputDT).toString();
	return strRetVal;	
}

/**
 * Flat approximation: the latitude and longitude differences are scaled by fixed factors and
 * combined with Pythagoras. The order of the two points does not change the result because the
 * differences are squared.
 */
private double getDistanceToPhoto (double dCustLat, double dCustLon, double dPhotoLat, double dPhotoLon) {
	
	// Calculate the approximation of the distance
	double dx = 110.56 * (dPhotoLat - dCustLat);
	double dy = 84.8 * (dPhotoLon - dCustLon);
	
	return Math.sqrt((dx * dx) + (dy * dy));        
}

private void photoOutOfProxDialog (String strDistanceToPhoto) {
	// The truncated distance from saveData is appended to the localized message.
	String strAuxMsg = getResources().getString(R.string.PhotoOutOfProx) + " " + strDistanceToPhoto;
	AlertDialog.Builder alert = new AlertDialog.Builder(this);
  
	alert.setTitle(R.string.demoRegAlert);
	alert.setMessage(strAuxMsg);
	PositiveHandler3 positiveHandler = new PositiveHandler3();
	alert.setPositiveButton(getResources().getString(R.string.btnYes), positiveHandler);
	AlertDialog alertDialog = alert.create();
	alertDialog.show();
}

/**
 * Accepting the photo-out-of-proximity dialog closes the activity through endCensoDialog without
 * calling saveCapture, so nothing is stored.
 */
public class PositiveHandler3 implements DialogInterface.OnClickListener {
	  public void onClick(DialogInterface dialog, int whichButton){
		  endCensoDialog();  
	  }
}

public void endCensoDialog (){
	  finish();
}

protected void startCommService(){

	// CommService receives the repository through a static field before the service is started.
	CommService.tracking = tracking;
	    
    Intent commService = new Intent(CapturaCenso.this, CommService.class);
    Bundle bundle = new Bundle();
    bundle.putString("commLogout", "true"); //logout activity
	commService.putExtras(bundle);
    startService(commService);           
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Unregisters this listener so that no location updates reach the destroyed activity.
	locationManager.removeUpdates(this);
}

//Add code here to manage if back key is pressed from the device pressed
public void onBackPressed(){
	// Back does not close the screen immediately; it asks for confirmation through
	// cancelCaptureDialog.
	cancelCaptureDialog();
}

@Override
public void onLocationChanged(Location location) {
	
	if (location == null) {
		Log.i("WaypointsActivity", "onLocationChanged: Location is null");
		
	} else {
		
		Log.i("WaypointsActivity",
		"onLocationChanged: Updating position (Lat: "+location.getLatitude() +" Lon: "+ location.getLongitude()+")");

		// A new Position is built for each fix and replaces the static one; the location's getTime
		// value becomes its timestamp.
		Position pos = new Position();
		Coordinates coordinates = new Coordinates();
		pos.setTimestamp(new Date(location.getTime()));

		coordinates.Accuracy = location.getAccuracy();
		
		coordinates.Heading = location.getBearing();

		coordinates.Altitude = location.getAltitude();

		// AltitudeAccuracy reuses the horizontal accuracy from getAccuracy.
		coordinates.AltitudeAccuracy = location.getAccuracy();

		coordinates.Latitude = location.getLatitude();
		coordinates.Longitude = location.getLongitude();

		coordinates.Speed = location.getSpeed();
		pos.setCoords(coordinates);
		position = pos;
	}


}



/**
 * Provider state changes are ignored, and the activity keeps the provider chosen in onCreate.
 */
@Override
public void onProviderDisabled(String provider) {
	
}

@Override
public void onProviderEnabled(String provider) {
	
}

@Override
public void onStatusChanged(String provider, int status, Bundle extras) {
	
}	

private ImageView imgPhoto;
/**
 * These stay 0.0 until a photo is taken while position holds a fix.
 */
private double dPhotoLat=0.0, dPhotoLng=0.0; // photo coordinates

private void dispatchTakePictureIntent() {
    // Check for an activity that can take the picture
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // resolveActivity returns null when no installed app handles image capture, and then an error
    // dialog is shown instead of launching the camera.
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
    	startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	} else {
		showErrorMessageWindow(getResources().getString(R.string.NO_CAMERA_SERVICE_FOUND));		
	}	 		        
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_IMAGE_CAPTURE) {
    	
    	// A cancelled camera result clears any earlier photo flag; on success the flag is set
    	// again from whether the file could be written.
    	photoFlag = (resultCode == RESULT_OK);
    	
        if (resultCode == RESULT_OK) {
         	Bundle extras = data.getExtras();
        	// Without EXTRA_OUTPUT the camera app returns only a small bitmap in the data extra,
        	// and that bitmap is what gets saved to disk.
        	imageBitmap = (Bitmap) extras.get("data");
        	imgPhoto.setImageBitmap(imageBitmap);
            photoFlag = savePictureFile(imageBitmap);
            if (!photoFlag) {
        		showErrorMessageWindow(getResources().getString(R.string.NO_PICTURE_DATA_STORED));            	
            }
        	// Save the photo coordinates for calculation of dPhotoLat and dPhotoLng; without a fix
        	// they stay 0.0, far from any client, so the photo counts as out of proximity
        	if (position != null) {
        		dPhotoLat = position.Coords.Latitude;
        		dPhotoLng = position.Coords.Longitude;
        	}
        }
        
    }else if (requestCode == REQUEST_EDIT_TIMEWINDOW) {
    	// Only RESULT_OK sets bEditTW, so a cancelled edit leaves the earlier values in place.
    	if (resultCode == RESULT_OK) {
    		bEditTW = true;
    	    Bundle bundle = data.getExtras();
    	    nArrivalTime = bundle.getInt("nArrivalTime", 0); 
    	    nDepartureTime = bundle.getInt("nDepartureTime", 0); 	    
    	    nServiceTime = bundle.getInt("nServiceTime", 0); 
    	    
    		Toast.makeText(this, getResources().getString(R.string.editTWOK), Toast.LENGTH_LONG).show();  		  		
    	            
    	}else if (resultCode == RESULT_CANCELED) {
    		Toast.makeText(this, getResources().getString(R.string.editTWCancel), Toast.LENGTH_LONG).show();
    	}
    	
    }

	
}

//-----Begin Section of Pictures Management -----------

private File createImageFile() throws IOException {
  // Create an image file name
  String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
  String imageFileName = "JPEG_" + timeStamp + "_";
  // Pictures go to an SCTX10-Pictures folder on external storage, which is created on first use.
  String path = Environment.getExternalStorageDirectory().getPath() + "/SCTX10-Pictures";
  File picDirectory = new File (path);
  if (! picDirectory.exists()) {
	  picDirectory.mkdirs();
  }
  // createTempFile inserts digits between the JPEG_ timestamp prefix and .jpg, so two pictures
  // taken in the same second still get different names.
  File image = File.createTempFile(
      imageFileName,  /* prefix */
      ".jpg",         /* suffix */
      picDirectory      /* directory */
  );

  return image;
}

private boolean savePictureFile (Bitmap image) {
    String errorMessage = "savePictureFile(Bitmap image) - ";
	boolean errorFlag = false;
	
	try {
		imgFile = createImageFile();
        FileOutputStream fos = new FileOutputStream(imgFile);
        try {
        	// Quality 100 is the highest JPEG setting; the inner finally closes the stream even if
        	// compress or flush throws.
        	image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        	fos.flush();
        } finally {
        	fos.close();
        }
	} catch (IOException e) {
		errorFlag = true;
		errorMessage+= "IOException: " + e.getMessage();		
	} catch (Exception e) {
		errorFlag = true;
		errorMessage+= "Exception: " + e.getMessage();
	}
	
	// On any failure imgFile is cleared and false is returned, and onActivityResult stores that
	// value in photoFlag.
	if (errorFlag) {
		imgFile = null;
		Log.e("WaypointsActivity", errorMessage);
	}
	
	return (!errorFlag);
}

private void showErrorMessageWindow (String errorMessage) {
	AlertDialog.Builder alert = new AlertDialog.Builder(this);		
  	alert.setTitle(R.string.ErrorWindowTitle);
  	alert.setMessage(errorMessage);
  	// The dialog cannot be cancelled, so the user must press the button to dismiss the error.
  	alert.setCancelable(false);
  	ProxMessageHandler proxHandler = new ProxMessageHandler();
  	alert.setPositiveButton (getResources().getString(R.string.btnAcept), proxHandler);
  	AlertDialog waypointAlert = alert.create();
  	waypointAlert.show();	
}

public class ProxMessageHandler implements DialogInterface.OnClickListener {
  public void onClick(DialogInterface dialog, int whichButton) {
	  dialog.cancel();
  }
}
  
/*************************************************************************************************/
/*************************************************************************************************/
/*************************************************************************************************/
//Update the status of the visited client
private void ClientVisited (Cliente vc){
// A new DBCommands is created for each call, using the application context.
DBCommands dbManager = new DBCommands(getApplicationContext());       
dbManager.StoreVisitedCust(vc);
}

//Update the status of the non visited client
private void DelNonVisitCustByName (String strName){
	DBCommands dbManager = new DBCommands(getApplicationContext());       
	dbManager.DelNonVisitCustByName (strName);
	}
//------------------------------------- Async Task that starts the comm service and closes the activity ------------------------------------------
private class SaveShutdownTask extends AsyncTask<String, Void, String> {
	
	//-----------------------------------		
   @Override
   protected void onPreExecute() {
       super.onPreExecute();
   }

   @Override
   protected String doInBackground(String... url) {
   String data = "";           
   try {
	   // startCommService runs from doInBackground, and any exception is swallowed; onPostExecute
	   // then finishes the activity on the UI thread.
	   startCommService();
       } catch (Exception e) {          
       }

   return data;
   }
       
   @Override
   protected void onPostExecute(String result) {         
	   
       super.onPostExecute(result);

       finish();
   }                    	
}
}
