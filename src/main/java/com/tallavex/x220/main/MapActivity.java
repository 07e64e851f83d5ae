/*
 * Drives the main map screen of a route-tracking app. On start it compares the stored
 * configuration record with the launching user and today's date. It then either keeps the local
 * database or wipes it and downloads the day's route through SynchRouteTask. Next it centres the
 * offline map on the last known fix, rebuilds the layer list from a persisted visibility string,
 * starts the position and repeating communication services, and sets a same-day 23:00 alarm whose
 * broadcast leads to the shutdown path. showLayers redraws the map from local database tables, and
 * chains of AsyncTasks (download, parse, store, redraw) refresh those tables from remote services.
 * Static fields such as dLat/dLon, distanceInMeters and the shared tracking repository link the
 * activity, its tasks and the services, and shutdown ends with System.exit once CommService
 * broadcasts that its data was sent.
 */
package com.tallavex.x220.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tallavex.x220.com.AlarmReceiver;
import com.tallavex.x220.com.FastConfigurationRecord;
import com.tallavex.x220.com.Point;
import com.tallavex.x220.com.PolylineDecoder;
import com.tallavex.x220.com.mapsforgeofflinemap;
import com.tallavex.x220.position.FastPoint;
import com.tallavex.x220.position.TrackApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the LocationListener that keeps dLat/dLon current; the map-click callback required by
 * GoogleMap.OnMapClickListener has an empty body.
 */
@TargetApi(9)
public class MapActivity extends Activity implements GoogleMap.OnMapClickListener, LocationListener{

    public static final int MAX_NUMBER_OF_ROUTES = 100;
    public static final int DATA_TRANSMITTED_STATE = 10;
    private static final boolean LOG_FLAG = true;
    private static boolean RUN_NOTIFICATION_SERVICE = true;
    /**
     * Route length and duration, written by ParserTask from a directions response and zeroed by
     * clearData; showRouteInfo turns them into kilometres, hours or minutes and a cost. Being
     * static, they outlive a single instance of the activity within the process.
     */
    public static int distanceInMeters;
    public static int timeInSeconds;
    protected static int WaypointCount = 0; // Contador de puntos de usuario almacenados
    private static final int MAX_NUMBER_OF_POINTS = 1000;
    // codigos de respuestas a activities llamada:
    protected static final int PREFERENCE_REQUEST_CODE = 1;
    protected static final int WAYPOINT_REQUEST_CODE = 2;
    protected static final int COORDINATES_REQUEST_CODE = 3;
    protected static final int ADDRESS_LOCATION_REQUEST_CODE = 4;
    protected static final int DATE_DIALOG_REQUEST_CODE = 5;
    protected static final int SELECT_ROUTES_REQUEST_CODE = 6;
    protected static final int SELECT_LAYERS_REQUEST_CODE = 7;
    protected static final int CHANGE_PASSWORD_REQUEST_CODE = 8;
    protected static final int ADD_POI_REQUEST_CODE = 9;
    protected static final int CLIENTLIST_REQUEST_CODE = 10;
    protected static final int TWCLIENTLIST_REQUEST_CODE = 11;
    /**
     * Results of sincronizeRoutes. SynchRouteTask turns each non-success value into its own
     * message and any other value, such as the -1 it returns when sincronizeRoutes throws, into a
     * generic sync error.
     */
    protected static final int ROUTESYNCH_SUCCESS = 0;
    protected static final int NOROUTE_THISDATE = 1;
    protected static final int WSERVICE_ERROR = 2;
    protected static final int NONVALID_DATE = 3;
    // --------------------------------------------------------
    private static int mYear = 0;
    private static int mMonth = 0;
    private static int mDay = 0;
    // --------------------------------------------------------
    public static boolean rememberSlave = false;
    /**
     * Set only by the route-sync menu item. While true, the post-sync step downloads only the
     * suggested route and skips the visited, non-visited and flag downloads, then the flag is
     * cleared.
     */
    public static boolean bManualSynch = false;
    /**
     * Last fix from onLocationChanged. A 0.0 in either coordinate means no valid position to
     * onCreate, locateOnMap and locateAndMarkOnMap, which then warn the user instead of
     * recentring.
     */
    private static double dLat = 0.0;
    private static double dLon = 0.0;
    /**
     * Its repository is handed to PositionService, CommService and WaypointsActivity through their
     * static tracking fields, so all of them work on the same collection object.
     */
    private TrackApplication trackingStore;
    /**
     * Filled by ParserTrackingTask; drawTracking draws trackingPoints only when tracking holds at
     * least one polyline.
     */
    ArrayList<LatLng> trackingPoints;
    ArrayList<PolylineOptions> tracking;
    private MapActivity selfReference;
    /**
     * Intent for CommService. onCreate builds it with commLogout "false" and passes it to
     * RepetitiveCommService, while startCommService replaces it with one carrying "true" for the
     * shutdown transmission.
     */
    protected Intent commService;
    private boolean capturePoints;
    private String masterUserCode;
    private String userCode;
    private String password;
    private String mid;
    private String userName;
    private String userID;
    private String masterUserID;
    private String cediID;
    private String routeID;
    private String token;
    private boolean isMasterUser;
    /**
     * Kept so onReceiveAlrmBroadcast can cancel the 23:00 alarm it belongs to before shutting
     * down.
     */
    private PendingIntent pendingIntent;
    public AlarmManager manager;
    Cliente cliente;
    /**
     * Written by parseSugRoute on a background thread and read by storeSugRouteList in the
     * following onPostExecute on the UI thread.
     */
    List<Point> decodedSugRouteLst;
    private Intent repetitiveCommService;
    public ProgressDialog progDialogFinalTx;
    
    /**
     * Kept in fields so they can be unregistered later: the comm receiver in onDestroy, the alarm
     * receiver from inside its own handler.
     */
    private BroadcastReceiver broadcastReceiverComm;
    private BroadcastReceiver broadcastReceiverAlrm;

    private String locationStatusRequest;
    protected String googlehost;
    private EditText txtDate;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private View dialogView;
    
    protected DownloadTask downloadTask;
    protected ArrayList<UserRoute> routes;
    ArrayList<Layer> layers;
    /**
     * In-memory visit points. They are rebuilt from the stored client list when local data is
     * kept, or cleared and refilled by sincronizeRoutes; IntermediatePOI numbers a new point from
     * its size.
     */
    ArrayList<VisitPoint> visitPoints;
    ArrayList<Cliente> nonVisitClientesArr;
    ArrayList<Cliente> visitClientesArr;
    ArrayList<Cliente> flagsArr;
    /**
     * Client list used by IsClientByID and by the non-visited fallback. It stays empty until the
     * user accepts the successful-sync dialog, which reloads it from the database.
     */
    List<Cliente> clientes = new ArrayList<Cliente>();
    
    /**
     * Set by sincronizeRoutes. showLayers draws layer 0 only while it is true, so that layer stays
     * blank in a session that kept its local data and never synced.
     */
    protected boolean bWPsDownloaded = false;
    /**
     * Formatted as "dd/MM/yyyy HH:mm:ss" in onCreate and stored by saveCurrDateUser; the next
     * start parses it back with the same pattern to decide whether the day changed.
     */
    public String strLastlogin = "";
    

	private LocationManager locationManager;
    private mapsforgeofflinemap mapOffline;
    private MapActivity self;
	private SharedPreferences preferences;
    private Menu myMenu;
    protected ProgressDialog pd;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // selfReference and self point to the same instance; inner classes and dialogs use them as
        // the context and to reach the activity's fields.
        selfReference = this;
        self = this;
        distanceInMeters = 0;
        visitPoints = new ArrayList<VisitPoint>();
        capturePoints = false;
		trackingStore = new TrackApplication(this);
        // --------------------------------------------------------
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        rememberSlave = preferences.getBoolean("rememberSlave", false);
        if (rememberSlave)
        	setTitle(getResources().getString(R.string.slaveMode));
        // --------------------------------------------------------
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Host used by getDirectionsUrl; a missing preference falls back to the resource default.
		googlehost = preferences.getString("prefGoogleServerHost", getResources().getString(R.string.default_google_host));
		preferences.getInt("@integer/google_play_services_version", 0);

	    // datos recibidos en el intent de arranque:
        Intent i = getIntent();
    	// The empty-string fallbacks apply only when there is no launch intent at all. A present
    	// intent that lacks an extra yields null, and isMasterUser is true without an intent but
    	// false when that extra is missing.
    	mid = (i == null) ? "" : i.getStringExtra("mid");
    	masterUserCode = (i == null) ? "" : i.getStringExtra("masterusercode");
    	userCode = (i == null) ? "" : i.getStringExtra("usercode");
    	password = (i == null) ? "" : i.getStringExtra("password");
    	isMasterUser = (i == null) ? true : i.getBooleanExtra("isMasterUser", false);
    	userID = (i == null) ? "" : i.getStringExtra("userID");
    	masterUserID = (i == null) ? "" : i.getStringExtra("masterUserID");
    	userName = (i == null) ? "" : i.getStringExtra("userName");
    	cediID = (i == null) ? "" : i.getStringExtra("cediID");
    	routeID = (i == null) ? "" : i.getStringExtra("routeID");
    	token = (i == null) ? "" : i.getStringExtra("token");
    	// y los guardamos en preferencias:
    	SharedPreferences.Editor editPreferences = preferences.edit();
    	editPreferences.putString("mid", mid);
    	editPreferences.putString("masterusercode", masterUserCode);
    	editPreferences.putString("usercode", userCode);
    	editPreferences.putBoolean("isMasterUser", isMasterUser);
    	editPreferences.putString("userID", userID);
    	editPreferences.putString("masterUserID", masterUserID);
    	editPreferences.putString("userName", userName);
    	editPreferences.putString("cediID", cediID);
    	editPreferences.putString("routeID", routeID);
    	editPreferences.putString("token", token);
    	editPreferences.commit();
    	// --------------------------------------------------------
        // Obtenemos fecha actual para DatePickerDialog
        // --------------------------------------------------------
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // --------------------------------------------------------
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        String currentDateString = sdf.format(new Date());
        strLastlogin = currentDateString;
        DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	FastConfigurationRecord fcr = dbManager.getStoredConfigurationRecord();
    	boolean bKeepLocalData = false;
    	// With no stored configuration record, the local tables are wiped, a new record is saved
    	// and the day's route is downloaded in the background.
    	if(fcr==null) {
	    	try {
	    		// sin registro previo: borramos los datos locales y sincronizamos
                delLocalDB();
                saveCurrDateUser();
	    		SynchRouteTask synchRouteTask = new SynchRouteTask();
	    		try {
					synchRouteTask.execute();
				} catch (Exception e) {}	
			} catch (Exception e) {
				String strTmp = e.toString();
			}
    	}
    	else {
    		// lastlogin is a char array, copied into a String for parsing. If parsing fails,
    		// lastDate keeps the current time, so an unreadable stamp counts as the same day.
    		String lastDateString = new String(fcr.lastlogin);
    		Date lastDate = new Date();
    		try {
    			lastDate = sdf.parse(lastDateString);
    		} catch (android.net.ParseException e1) {
    			e1.printStackTrace();
    		} catch (java.text.ParseException e1) {
    			e1.printStackTrace();
    		}
    		// Round-trips the current time through the pattern, which drops the milliseconds;
    		// compareDates looks only at the calendar day anyway.
    		Date currentDate = new Date();
    		try {
    			currentDate = sdf.parse(currentDateString);
    		} catch (android.net.ParseException e1) {
    			e1.printStackTrace();
    		} catch (java.text.ParseException e1) {
    			e1.printStackTrace();
    		}
    		boolean bIsCurrentDateSameAsLast;
    		bIsCurrentDateSameAsLast = compareDates(lastDate, currentDate);
    		// Local data is kept only when both the stored client id, as decimal text, equals
    		// userID and the day matches. Example: stored id 42 with userID "42" on the same day
    		// keeps the data, but userID "042" does not, because the comparison is on strings.
    		String strLastLoggedUserCode = Integer.toString(fcr.clientid);
    		if(userID.equals(strLastLoggedUserCode) && bIsCurrentDateSameAsLast) {
    			// Mismo usuario y mismo dia: mantenemos los datos locales
    			// y actualizamos solo la fecha de acceso
    			saveCurrDateUser();
    			bKeepLocalData = true;
    			ArrayList<Cliente> arrCustomers = dbManager.getStoredClientList();
    			// Rebuilds visitPoints from the stored clients, stamping each with the current
    			// formatted timestamp as its date.
    			visitPoints = convertArrClienteToArrVisitPoint(arrCustomers,sdf.format(new Date()));
    		} 
    		else { // otro usuario u otro dia: borramos los datos locales y sincronizamos
    			// Different user or different day: the same wipe, new record and background sync
    			// as when no record exists.
    			try {
    				delLocalDB();
   		    		saveCurrDateUser();
    	    		SynchRouteTask synchRouteTask = new SynchRouteTask();
    	    		try {
    					synchRouteTask.execute();
    				} catch (Exception e) {}		    			    		
    			} catch (Exception e) {}	    	
    		}
    	}
        // --------------------------------------------------------
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    String bestGPSProvider = locationManager.getBestProvider(criteria, false);
		locationManager.requestLocationUpdates(bestGPSProvider, 0L, 0.0F, this);
		Location currlocation = locationManager.getLastKnownLocation(bestGPSProvider);
		onLocationChanged(currlocation);
        // --------------------------------------------------------
        // Centramos el mapa en la ultima posicion conocida;
        // si no es valida se usa una posicion por defecto
        // --------------------------------------------------------
        if((dLat != 0.0) && (dLon != 0.0))
        	this.mapOffline = new mapsforgeofflinemap(this,"mexico.map",dLat,dLon);
        else {
        	buildAlertMessageNoValidLoc();                       
        	this.mapOffline = new mapsforgeofflinemap(this,"mexico.map",19.381963,-99.256298);
        }
        // The map is set up before the layer list is rebuilt and initialised before showLayers
        // draws on it.
        this.mapOffline.setupOfflineMap();
        // --------------------------------------------------------
        // set initial layer status
        // --------------------------------------------------------
        rebuildLayersFromPref(true);
        if(manualEnableLayer(1,true) == true)
        	rebuildLayersFromPref(false);
        // --------------------------------------------------------
        this.mapOffline.InitializationOfflineMap();
        // Layers are drawn at once only when local data was kept; after a fresh sync the parser
        // tasks started from the success dialog call showLayers themselves.
        if(bKeepLocalData)
        	showLayers(true);
        // --------------------------------------------------------
        // PositionService
        // --------------------------------------------------------
		PositionService.tracking = trackingStore.repository;
		startService(new Intent(getApplicationContext(), PositionService.class));
        // --------------------------------------------------------
        new Timer();
        // --------------------------------------------------------
        // parametros de comunicacion con el servidor remoto
        // HOST del servidor de apps
        // --------------------------------------------------------
    	CommService.console_host =  preferences.getString("prefConsoleServerHost", getResources().getString(R.string.console_host));
    	// --------------------------------------------------------
        // Puerto de escucha del servidor de apps
        // --------------------------------------------------------
    	String string_port = preferences.getString("prefConsoleServerPort", Integer.toString(getResources().getInteger(R.integer.console_port)));
        // A non-numeric port preference falls back to the resource port; for example "80a" fails
        // parseInt and the value from R.integer.console_port is used.
        try {
        	CommService.console_port = Integer.parseInt(string_port);
        } catch ( Exception e ) {
        	CommService.console_port = getResources().getInteger(R.integer.console_port);
        }
        // --------------------------------------------------------
		CommService.tracking = trackingStore.repository;
		// The token and commLogout "false" travel as extras; startCommService later builds the
		// same intent with "true".
		commService = new Intent(selfReference, CommService.class);
        Bundle bundle = new Bundle();
        bundle.putString("token", selfReference.token);
        bundle.putString("commLogout", "false");
        commService.putExtras(bundle);
        // --------------------------------------------------------
        RepetitiveCommService.commService = commService;
        repetitiveCommService = new Intent(this, RepetitiveCommService.class);
        // Forwards "CommAction" broadcasts to onReceiveCommBroadcast, which ends the process when
        // data transmission is reported.
        broadcastReceiverComm = new BroadcastReceiver(){
        	@Override
        	public void onReceive(Context c, Intent i) {
        		selfReference.onReceiveCommBroadcast(c,i);
        	}		
        };
        startRepetititveCommService();
        registerReceiver(broadcastReceiverComm,new IntentFilter("CommAction"));        
        // --------------------------------------------------------
        
        // --------------------------------------------------------
        // Alarma a las 23:00 para el cierre de la aplicacion
        // --------------------------------------------------------
        broadcastReceiverAlrm = new BroadcastReceiver(){
        	@Override
        	public void onReceive(Context c, Intent i) {
        		selfReference.onReceiveAlrmBroadcast(c,i);
        	}		
        };
        registerReceiver(broadcastReceiverAlrm,new IntentFilter("ReturnAction"));
        // Sets a one-shot broadcast to AlarmReceiver at 23:00 on the current day. Only hour and
        // minute are set, so the seconds and milliseconds keep their current values.
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        manager = (AlarmManager)(this.getSystemService( Context.ALARM_SERVICE ));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 0);
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        // --------------------------------------------------------      
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	locationManager.removeUpdates(this);
    	unregisterReceiver(broadcastReceiverComm);
    }

    /**
     * Clears the tracking points and rebuilds the master client, visited, non-visited, flag and
     * suggested-route tables; the configuration record is left for saveCurrDateUser to replace.
     */
    public void delLocalDB() {
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.deleteAllTrackingPoints();
    	dbManager.rebuildMasterClientList();    	
    	dbManager.rebuilVisitedCustList();
    	dbManager.rebuildNonVisitedCustList();
    	dbManager.rebuildFlagsList();
    	dbManager.rebuildSugRouteList();
    }
    
    /**
     * Deletes the stored configuration record and stores a new one with userID as clientid, the
     * user name, cediID, the token and strLastlogin; onCreate reads clientid and lastlogin from it
     * on the next start. The remaining fields get fixed literals. parseInt throws for a
     * non-numeric userID, and a null name, cediID or token fails on toCharArray.
     */
    public void saveCurrDateUser() {
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.deleteConfigurationRecord();
		FastConfigurationRecord fcrCurr = new FastConfigurationRecord();
		fcrCurr.clientid = Integer.parseInt(userID);
		fcrCurr.name = userName.toCharArray();
		fcrCurr.email = "abc@efg.hi".toCharArray();
		fcrCurr.latitude = 0.0;
		fcrCurr.longitude = 0.0;
		fcrCurr.distCenter = cediID.toCharArray();
		fcrCurr.fleet = "nofleet".toCharArray();
		fcrCurr.zone = "nozone".toCharArray();
		fcrCurr.route = 1;
		fcrCurr.machineid = token.toCharArray();
		fcrCurr.lastlogin = strLastlogin.toCharArray();
		dbManager.storeConfigurationRecord(fcrCurr);
    }
    
    /**
     * True only when both dates fall on the same year, month and day in the default time zone; the
     * time of day is ignored, so 23:59 and 00:01 on consecutive days give false. Adding 1 to both
     * months does not change the comparison.
     */
    public boolean compareDates(Date lastDate, Date currentDate) {
    	
    	boolean bRetVal = false;
    	Calendar calLastDate = Calendar.getInstance();
    	Calendar calCurrDate = Calendar.getInstance();
    	calLastDate.setTime(lastDate);
    	int nLastDateYear = calLastDate.get(Calendar.YEAR);
    	int nLastDateMonth = calLastDate.get(Calendar.MONTH) + 1;// January is month 0, 
    	int nLastDateDay = calLastDate.get(Calendar.DAY_OF_MONTH);
    	calCurrDate.setTime(currentDate);
    	int nCurrentDateYear = calCurrDate.get(Calendar.YEAR);
    	int nCurrentDateMonth = calCurrDate.get(Calendar.MONTH) + 1;// January is month 0, 
    	int nCurrentDateDay = calCurrDate.get(Calendar.DAY_OF_MONTH);
    	if((nLastDateYear == nCurrentDateYear) && 
    	   (nLastDateMonth == nCurrentDateMonth) && 
    	   (nLastDateDay == nCurrentDateDay))
    		bRetVal = true;
    	return bRetVal;
    }

    /**
     * Recentres at zoom 18 without clearing anything already drawn.
     */
    public void locateOnMap(double dCurrLat, double dCurrLon) {
    	// --------------------------------------------------------
    	// Recentramos el mapa en la posicion recibida si esta es
    	// valida, si no avisamos al usuario
    	// --------------------------------------------------------
    	if((dCurrLat != 0.0) && (dCurrLon != 0.0)) {
    		this.mapOffline.RecenterOfflineMap(18, dCurrLat, dCurrLon);
    	}
    	else {
    		buildAlertMessageNoValidLoc();                       
    	}
    }
    
    /**
     * Unlike locateOnMap, this clears every drawn layer, adds marker type 6 at the position and
     * refreshes the rendering; the locate menu item passes the latest GPS fix.
     */
    public void locateAndMarkOnMap(double dCurrLat, double dCurrLon) {
    	// --------------------------------------------------------
    	// Limpiamos el mapa y lo recentramos con una marca en la
    	// posicion recibida si esta es valida, si no avisamos al usuario
    	// --------------------------------------------------------
    	if((dCurrLat != 0.0) && (dCurrLon != 0.0)) {
    		this.mapOffline.clearOfflineMap();
    		this.mapOffline.RecenterOfflineMap(18, dCurrLat, dCurrLon);
    		this.mapOffline.addMarker(6, dCurrLat, dCurrLon, "");
    		this.mapOffline.renderRefreshOfflineMap();
    	}
    	else {
    		buildAlertMessageNoValidLoc();                       
    	}
    }
    
    /**
     * Only state 4444 starts shutdown: the pending alarm is cancelled and this receiver is
     * unregistered before SaveShutdownTask runs, so it receives no further broadcasts. Any other
     * state is ignored.
     */
    public void onReceiveAlrmBroadcast(Context c, Intent i) {
    	int iState = i.getIntExtra("ReturnState", 0);
    	if( iState == 4444) {
	   	 	manager.cancel(pendingIntent);
	   	 	c.unregisterReceiver(broadcastReceiverAlrm);
	   	 	SaveShutdownTask saveShutdownTask = new SaveShutdownTask();  
	   	 	saveShutdownTask.execute();
    	}
	 }
    
	/**
	 * Maps stored clients to visit points in the same order. An explicit type string is parsed as
	 * is; without one the type comes from the id: 0 gives 0, 9999999 gives 2 and anything else
	 * gives 1, matching the ids storeClientInLocalDB gives to tipo 0 and tipo 2 rows. A
	 * non-numeric type string throws NumberFormatException.
	 */
	private ArrayList<VisitPoint> convertArrClienteToArrVisitPoint(ArrayList<Cliente> arrCustomers, String strDate) {
    	
		ArrayList<VisitPoint> arrVisitPoint = new ArrayList<VisitPoint>();
    	for(int i=0; i < arrCustomers.size(); i++) {
    		VisitPoint vp = new VisitPoint();
    		Cliente cust = arrCustomers.get(i);
    		vp.clientID = String.valueOf(cust.id);
    		vp.key = cust.key;
    		vp.cedi = cust.cedi;
			vp.date = strDate;
    		vp.routeID = cust.route;
    		vp.order = cust.order;
    		vp.clientID = String.valueOf(cust.id);
    		vp.clientName = cust.nombre;
    		LatLng pos = new LatLng(cust.latitud, cust.longitud);
    		vp.position = pos;
    		vp.address = cust.direccion;
    		if(cust.type != null)
    			vp.type = Integer.parseInt(cust.type);
    		else {
    			if (cust.id == 0)
    				vp.type = 0;
    			else
    				if (cust.id == 9999999)
    					vp.type = 2;
    				else
    					vp.type = 1;
    		}
    		// Distance starts at 0, and the sequence copies the stored order.
    		vp.distance = 0;
    		vp.secuence = cust.order;
    		vp.visited = cust.visited;
    		vp.horaLlegadaMax = cust.horaLlegadaMax;
    		vp.horaLlegadaMin = cust.horaLlegadaMin;
    		arrVisitPoint.add(vp);
    	}
    	return arrVisitPoint;
    }

    private void LayerDataDwldErrorMsg() {
    	Toast toast1;
    	toast1 = Toast.makeText(this,getResources().getString(R.string.errDownloadingLayerData), Toast.LENGTH_LONG);
		toast1.show();
    }
    
    /**
     * Recreates layers, one per entry of R.array.Layers, taking visibility from the character at
     * the same index of LayerselStat. With bFlag true only indexes 1 and 5 can be visible. The
     * saved string must be at least as long as the array, or charAt throws.
     */
    private void rebuildLayersFromPref(boolean bFlag) {
    	
        String strLayerselStat = null;
        strLayerselStat = preferences.getString("LayerselStat", getResources().getString(R.string.default_layerselStat));
    	// --------------------------------------------------------
        if(layers == null)
            layers = new ArrayList<Layer>();
        else {
        	if(layers.isEmpty() == false)
        		layers.clear();
        }
        String[] values = getResources().getStringArray(R.array.Layers);
        for(int i=0;i<values.length;i++){
        	Layer layer = new Layer();
            layer.setName(values[i]);
            if(bFlag) { // evitar desplegar capas innecesarias en el arranque
            	if((strLayerselStat.charAt(i) == '1') && ((i == 1) || (i == 5)))
            		layer.setVisible(true);
            	else
            		layer.setVisible(false);
            }
            else {
	            if(strLayerselStat.charAt(i) == '1')
	            	layer.setVisible(true);
	            else
	            	layer.setVisible(false);
            }
            // --------------------------------------------------------
            layers.add(layer);
        }    	
    }

  
	private void startRepetititveCommService() {
		startService(repetitiveCommService);
	}
	
    // -------------------------------------------------------------------------- 
    // EVENTOS E INTERACCION
    // -------------------------------------------------------------------------- 
    
    private void deleteCurrentLocalData() {
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.deleteAllTrackingPoints();
    	dbManager.rebuildMasterClientList();
    }
    
    /**
     * Runs on SynchRouteTask's background thread. It formats the selected day as yyyy-MM-dd and
     * queries the POI service. If any returned object's fecha equals that day, it rebuilds the
     * master client table, queries again and stores each object through storeClientInLocalDB. Any
     * exception returns WSERVICE_ERROR and clears bWPsDownloaded, including a missing key in any
     * object; clients stored before the failure stay in the table.
     */
    protected int sincronizeRoutes() {
        
    	boolean dateFound=false;
    	String day = "";
    	String month ="";
    	
    	// Day, month index or year outside the checked ranges returns NONVALID_DATE before any
    	// request is made.
    	if(1<=mDay && mDay<32 && 0<=mMonth && mMonth<12 && 2000<=mYear && mMonth<2050){
    		
		    try {
				// Example: mDay 7 and mMonth 2 give "07" and "03", so the request carries
				// fecha=<year>-03-07.
				if(mDay<10) day = "0";
				day += Integer.toString(mDay);
				int rMonth = mMonth+1;
				if(rMonth<10) month += "0";
				month += Integer.toString(rMonth);
				String date = Integer.toString(mYear) + "-" + month + "-" + day;
				String apacheServiceHost = getResources().getString(R.string.default_service_host);
				String apacheServicePort = Integer.toString(getResources().getInteger(R.integer.apache_service_port));
				String readVerb = getResources().getString(R.string.readOperation); // Consulta
				String readSug = getResources().getString(R.string.selectOperation); // Consulta
				String readChoose = getResources().getString(R.string.chooseOperation); // Consulta
				String readWPs = getResources().getString(R.string.bringOperation); // Consulta
				String serviceRequestString = getResources().getString(R.string.def_pois_serv);
				String serviceURL = "http://" + apacheServiceHost + ":" + apacheServicePort + getResources().getString(R.string.def_pois_serv_folder) + serviceRequestString;
				serviceURL += "?oper=" + readWPs;
				serviceURL += "&mid=" + mid + "&pid=" + cediID + "&fecha=" + date; 
				JSONArray response = RestClient.getURL_AsArray(serviceURL);
				// Stops at the first object whose fecha equals the formatted day; null entries are
				// skipped, and a missing fecha key throws.
				for(int i=0;i<response.length() && dateFound==false; i++) {
					JSONObject json = response.getJSONObject(i);
					if(json != null){
						if(date.compareTo(json.getString("fecha")) == 0){
							dateFound = true;
						}
					}
				}
				if(dateFound){
					DBCommands dbManager = new DBCommands(this.getApplicationContext());
		        	dbManager.rebuildMasterClientList();
					// Fetches the same URL a second time instead of reusing the first response, so
					// the stored set is what the service returns on this second call.
					response = RestClient.getURL_AsArray(serviceURL);
					// receive array of WPs and parse to database
					// --------------------------------------------------------
					visitPoints.clear();
					for(int i=0; i<response.length(); i++) {
						JSONObject json = response.getJSONObject(i);
						storeClientInLocalDB(json,date,i);
					}
					bWPsDownloaded = true;
					return ROUTESYNCH_SUCCESS;
	   		    }
				else
					return NOROUTE_THISDATE;
		    }	
        	catch(Exception e){
				bWPsDownloaded = false;
        		return WSERVICE_ERROR;
        	}
    	} else
    		return NONVALID_DATE;
    }
    
    /**
     * Builds a VisitPoint for visitPoints and a Cliente for the database from one response object,
     * keeping the Cliente in the cliente field. The keys key, tipo, clientname, latitude,
     * longitude, direccion, horaLlegadaMax and horaLlegadaMin are required; a missing one throws
     * out to sincronizeRoutes and ends the sync as a service error.
     */
    private void storeClientInLocalDB(JSONObject json, String date, int i) throws JSONException {
    	
		VisitPoint point = new VisitPoint();
		cliente = new Cliente();
		point.key = json.getString("key");
		cliente.key = point.key;
		// A missing or non-numeric clientid puts "99999" into the point and leaves cliente.id at
		// Cliente's initial value.
		try {
			point.clientID = json.getString("clientid");
			cliente.id = Long.parseLong(point.clientID);
		}
		catch(Exception e) {
			point.clientID = "99999";
		}
		point.date = date;
		// tipo: 0 = origen, 1 = cliente, 2 = destino
		int type = Integer.parseInt(json.getString("tipo"));
		point.type = type;
		cliente.type = Integer.toString(point.type);
		point.cedi = cediID;
		cliente.cedi = point.cedi;
		// Every downloaded point is assigned route "1" here, whatever routeID the session holds.
		point.routeID = "1"; 
		cliente.route = point.routeID;
		point.clientName = json.getString("clientname");
		cliente.nombre = point.clientName;
		// Without a usable orden, the response index i becomes the order. Origin (tipo 0) and
		// destination (tipo 2) rows also get fixed names and the ids 0 and 9999999, which the
		// drawing code uses to choose their markers. Example: the third object with tipo 2 and no
		// orden gets order 2 and id 9999999.
		try { // incluir el order que llega en el json
			point.order = Integer.parseInt(json.getString("orden"));
			cliente.order = point.order;
    	}
		catch(Exception e) {
    		switch(point.type) {
	    		case(0): point.order = i; point.clientID = "Origen"; point.clientName = "origen";
	    		cliente.nombre = point.clientName; cliente.order = point.order; cliente.id = 0;
	    			break;
	    		case(2): point.order = i; point.clientID = "Destino"; point.clientName = "destino";
	    		cliente.nombre = point.clientName; cliente.order = point.order; cliente.id = 9999999;
	    			break;
	    		default: point.order = i;
    		}
			cliente.order = point.order;
    	}
		double latitude = Double.parseDouble(json.getString("latitude"));
		cliente.latitud = latitude;
		double longitude = Double.parseDouble(json.getString("longitude"));
		cliente.longitud = longitude;
		point.position = new LatLng(latitude,longitude);
		point.address = json.getString("direccion");
		cliente.direccion= point.address;
		// Downloaded points start as not visited; the visited state comes later from the
		// visited-customer table.
		point.visited = 0;
		cliente.visited = point.visited;
		point.horaLlegadaMax = json.getString("horaLlegadaMax");
		point.horaLlegadaMin = json.getString("horaLlegadaMin");
		cliente.horaLlegadaMax = point.horaLlegadaMax;
		cliente.horaLlegadaMin = point.horaLlegadaMin;
		visitPoints.add(point);
		// campos que requiere Cliente
		cliente.rfc = "ABCD1234";
		cliente.numeroExterior = "42";
		cliente.telefonoFijo = "55550100";
		cliente.telefonoMovil = "55550101";
		// storeClient appends a single row; sincronizeRoutes has already rebuilt the table, so
		// rows accumulate only within this sync.
		storeClient(cliente);
    }
    
    private void storeClientList(List<Cliente> clients) {
    	
    	// Needs to be done before calling storeClient()
    	// otherwise will wipe clients just stored
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.rebuildMasterClientList(); 
    	dbManager.storeClientList(clients);
    }
    
    private void storeClient(Cliente cclient) {
    	
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.storeClient(cclient);
    }
    
    private ArrayList<Cliente> getClientsArray() {
    	
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	return dbManager.getStoredClientList();
    }
    
    /**
     * Adds one marker per stored client: id 0 uses marker type 4, id 9999999 type 5 and all others
     * type 3, labelled "name-order". With at least one client the map is refreshed and recentred
     * on the last client in list order. The progress dialog is shown and dismissed within this
     * same UI-thread call.
     */
    protected void showWPs() {
    	    	
        double dLocalLat = 0.0;
    	double dLocalLon = 0.0;
    	boolean bValidPos = false;
    	int nWPlen = 0;
    	String strDispText = "";
    	
    	ProgressDialog progressDialog = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.wait_please));

    	ArrayList<Cliente> visitClients = new ArrayList<Cliente>();
		DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	visitClients = dbManager.getStoredClientList();
    	
    	nWPlen = visitClients.size();
    	for(int i=0;i<nWPlen;i++) {
    		// tomamos el punto
    		Cliente vp = visitClients.get(i);
      		strDispText = vp.nombre + "-" + vp.order;
    		if(vp.id == 0)
    			mapOffline.addMarker(4,vp.latitud,vp.longitud,strDispText);
    		else if(vp.id == 9999999)
    			mapOffline.addMarker(5,vp.latitud,vp.longitud,strDispText);
    		else
    			mapOffline.addMarker(3,vp.latitud,vp.longitud,strDispText);
    		dLocalLat = vp.latitud;
    		dLocalLon = vp.longitud;
    		bValidPos = true;
    	}
    	// --------------------------------------------------------
    	// Recentramos el mapa en el ultimo punto del lote
    	// --------------------------------------------------------
    	if((nWPlen > 0) && bValidPos) {
			this.mapOffline.renderRefreshOfflineMap();
			locateOnMap(dLocalLat, dLocalLon);
		}
    	progressDialog.dismiss();
    }

    /* Display the current date in the TextView */
    private void displayDate() {
    	
        String day = "";
        if(mDay<10) day = "0";
        day += Integer.toString(mDay);
        int rMonth = mMonth+1;
        String month = "";
        if(rMonth<10) month = "0";
        month += Integer.toString(rMonth);
		txtDate.setText(day + "-" + month + "-" + mYear);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
    	
        Dialog dialog;
        switch (id) {
        case DATE_DIALOG_REQUEST_CODE:
            dialog = new DatePickerDialog(selfReference,mDateSetListener,mYear, mMonth, mDay);
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    @SuppressWarnings("unused")
	private String getDirectionsUrl(LatLng origin, List<LatLng> waypoints, LatLng dest, boolean avoid_highways, 
    		boolean avoid_tolls, boolean optimize) {
    	String str_waypoints;
    	
        // Origin of route
        String str_origin = "origin="+origin.latitude+","+origin.longitude;
        str_waypoints = "waypoints=";
        if (optimize && (waypoints.size() > 0))
        	str_waypoints += "optimize:true|";
        for(int i=0;i<waypoints.size();i++){
            str_waypoints += waypoints.get(i).latitude + "," + waypoints.get(i).longitude;
            if(i+1 != waypoints.size())
            	str_waypoints += "|";
        }
        String str_dest = "destination="+dest.latitude + "," + dest.longitude;
        String sensor = "sensor=false";
        String mode = "mode=driving";
        String restrictions = "";
        // Tolls and highways combine into one avoid value joined by a pipe; with neither flag set
        // no avoid parameter is added.
        if (avoid_tolls) {
        	if (avoid_highways)
        		restrictions = restrictions + "&avoid=tolls|highways";
        	else
        		restrictions = restrictions + "&avoid=tolls";
        } else if (avoid_highways)
        	restrictions = restrictions + "&avoid=highways";
        String units = "units=metric";
        String parameters = str_origin+"&"+str_waypoints+"&"+str_dest+"&"+restrictions+"&"+sensor+"&"+mode+"&"+units;
        String output = "json";
    	String url = "https://" + googlehost + "/maps/api/directions/"+output+"?"+parameters;
        Log.i("MapActivity", "URL: "+url);
        return url;
    }

    /**
     * Reads the whole response body line by line and joins the lines without separators. Errors
     * while connecting or reading are logged and return an empty string, which callers treat as a
     * failed download; only the close calls in finally can throw IOException to the caller.
     */
    private String downloadUrl(String strUrl) throws IOException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb  = new StringBuffer();
            String line = "";
            while( ( line = br.readLine())  != null)
            	sb.append(line);
            data = sb.toString();
            br.close();
         }catch(Exception e){
            Log.d("Exception while downloading url", e.toString());
         }finally{
            if(iStream != null)
            	iStream.close();
            if(urlConnection != null)
            	urlConnection.disconnect();
         }
         return data;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
		myMenu = menu;
		
    	int menuLayout = R.menu.slave_user_menu;
		getMenuInflater().inflate(menuLayout, menu);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        switch (item.getItemId()) {
            case R.id.getInfo:
				showRouteInfo();
                break;
            case R.id.selectLayers:
                launchSelectLayers();
                break;
            case R.id.change_password:
                changePassword();
                break;
            case R.id.help:
                showOnlineManual();
                break;
            case R.id.credits:
                lanzarAcercaDe();
                break;
            case R.id.exit:
            	exitDialog();
                break;
            case R.id.clientList:
                launchClientList();
                break;
            case R.id.routeSynch:
            	// Marks this sync as manual so that, after success, only the suggested route is
            	// downloaded again.
            	bManualSynch = true;
            	SynchRouteTask synchRouteTask = new SynchRouteTask();
            	try {
					synchRouteTask.execute();
				} catch (Exception e) {}
            	break;
            case R.id.addWayPoint:
                lanzarWaypoints();
                break;
            case R.id.locateOnMap:
            	locateAndMarkOnMap(dLat, dLon);
            	break;
            default:
                break;
        }
        return false;
    }

    
    // --------------------------------------------------------
    // Cambiar password usuario local
    // --------------------------------------------------------
    private void changePassword() {
        // The current userCode is sent under the "masterusercode" key that ChangePassword reads.
        Intent i = new Intent(this.getApplicationContext(),ChangePassword.class);
        i.putExtra("masterusercode", this.userCode);
        startActivityForResult(i, CHANGE_PASSWORD_REQUEST_CODE);    	
    }
    
    // --------------------------------------------------------
    // Acerca de...
    // --------------------------------------------------------
    public void lanzarAcercaDe() {
    	Intent i = new Intent(this.getApplicationContext(),AcercaDe.class);
        startActivity(i);
    }

    // --------------------------------------------------------
    // Navegacion multi - punto
    // --------------------------------------------------------
    public void throwNavigation() {
         Intent i = new Intent(this.getApplicationContext(),VisitPointListNavigation.class);
         startActivity(i);
    }

    // --------------------------------------------------------
    // Manual de usuario en linea
    // --------------------------------------------------------
    public void showOnlineManual() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.linkOnlineUserGuide)));
		startActivity(browserIntent);
    }
    
    // --------------------------------------------------------
    // Lanza actividad para listar clientes
    // --------------------------------------------------------
    public void launchClientList() {
    	// Clears the map before opening the list; the CLIENTLIST branch of onActivityResult
    	// redraws the layers whatever result comes back.
    	Intent i = new Intent(this.getApplicationContext(), ClientList.class);
    	i.putExtra("latitude", dLat);
    	i.putExtra("longitude", dLon);
    	this.mapOffline.clearOfflineMap();
		startActivityForResult(i, CLIENTLIST_REQUEST_CODE);
    }
    
    // --------------------------------------------------------
    // LE LANZAMOS AL USUARIO LAS OPCIONES DE GPS
    // --------------------------------------------------------
    public void lanzarOpcionesDeGPS() {
    	
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
        startActivity(intent);    	
    }
    
    
    /**
     * Opens the selector only when the database reports at least one assigned client; a failing
     * count stays 0 and shows the empty-list error. The layer list is rebuilt from preferences
     * first, so the selector starts from the saved state.
     */
    public void launchSelectLayers() {
    	
    	// --------------------------------------------------------
		int nAssigned=0;
    	try{
			DBCommands dbManager = new DBCommands(this.getApplicationContext());
	        nAssigned = dbManager.getNumAssigned();
        } catch(Exception e) {}
    	if(nAssigned > 0) {
	    	rebuildLayersFromPref(false);
		    Intent adminRoutesActivity = new Intent(this.getApplicationContext(), LayerSelectorList.class);
		    adminRoutesActivity.putExtra("layerList", (ArrayList<Layer>) this.layers);
		    startActivityForResult(adminRoutesActivity, SELECT_LAYERS_REQUEST_CODE);
    	}
    	else{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.ErrorWindowTitle);
			alert.setMessage(getResources().getString(R.string.errClientListEmpty));
			alert.setCancelable(false);
			alert.setPositiveButton(getResources().getString(R.string.btnAcept), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alert.create().show();
    	}
    }

    /**
     * Passes the current routes list and master user code to the route selector; its result code
     * has no case in onActivityResult.
     */
    public void launchSelectRoutes() {
    	// --------------------------------------------------------
	    Intent adminRoutesActivity = new Intent(this.getApplicationContext(), RouteSelectorList.class);
	    adminRoutesActivity.putExtra("masterusercode", this.masterUserCode);
	    adminRoutesActivity.putExtra("routeList", (ArrayList<UserRoute>) this.routes);
	    startActivityForResult(adminRoutesActivity, SELECT_ROUTES_REQUEST_CODE);
    }
    
    // --------------------------------------------------------
    // CAPTURA DE WAYPOINTS DE USUARIO
    // --------------------------------------------------------
    public void lanzarWaypoints() {
    	
    	// Shares the tracking repository with WaypointsActivity and resets its static photo
    	// fields, so the new capture starts without an earlier image.
    	WaypointsActivity.tracking = trackingStore.repository;
		Intent waypointsActivity = new Intent(this.getApplicationContext(), WaypointsActivity.class);
		WaypointsActivity.imageBitmap = null;
		WaypointsActivity.imgFile = null;
		WaypointsActivity.photoFlag = false;
        startActivityForResult(waypointsActivity, WAYPOINT_REQUEST_CODE); 
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
            case (PREFERENCE_REQUEST_CODE):
                Toast.makeText(this, getResources().getString(R.string.preference_stored), 0).show();
                break;
            case (WAYPOINT_REQUEST_CODE): {
            	// A stored waypoint turns on layer 5 in the saved string, reloads the list and
            	// redraws everything. rebuildLayersFromPref has to run before showLayers, because
            	// showLayers saves LayerselStat from the in-memory list and would overwrite the
            	// change manualEnableLayer just wrote.
            	if (resultCode==RESULT_OK) {
            		if (this.manualEnableLayer(5,true))
                		rebuildLayersFromPref(false);
            		showLayers(true);
            	}
            	int nStringID = R.string.WaypointStored;
            	if(resultCode != RESULT_OK) {
            		nStringID = R.string.WaypointCaptureCancelled;
            	}
            	String msg = getResources().getString(nStringID);
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                toast.show();                    
                break;
            }
            case (SELECT_LAYERS_REQUEST_CODE):
                if (resultCode == RESULT_OK) {
                    // Cargamos el arreglo de capas obtenido en el mecanismo de seleccion de capas
                    layers = intent.getExtras().getParcelableArrayList("layerList");
                    String[] values = getResources().getStringArray(R.array.Layers);
            		showLayers(true);
            		if(manualEnableLayer(0,false) == true)
                		rebuildLayersFromPref(false);
            		if(manualEnableLayer(2,false) == true)
                		rebuildLayersFromPref(false);
                }
                break;
            case (CLIENTLIST_REQUEST_CODE):
                if (resultCode == RESULT_OK) {
                	// When a new visit was generated, layer 3 is switched on in the saved string
                	// and the list reloaded before the redraw below.
                	boolean bNewCustGen = intent.getExtras().getBoolean("bNewVisitGenerated");
            		
                	if(bNewCustGen) {
                		int nStringID = R.string.visitSuccessful;
                		String msg = getResources().getString(nStringID);
    	                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
    	                toast.show();
                		
    	                if(manualEnableLayer(3,true) == true)
    	                	rebuildLayersFromPref(false);
                	}
                }
                // Runs for any result code, restoring the layers that launchClientList cleared
                // from the map.
                showLayers(true);
                break;
        }
    }
    
    /**
     * Walks layers by index, draws each visible one and builds a fresh LayerselStat of '1' and '0'
     * characters, then saves it and refreshes the rendering. Index 0 calls getSugRouteInfo (only
     * after a download in this session), 1 calls showWPs (only with at least one assigned client),
     * 2 getTrackingInfo, 3 getVisitedCustList, 4 getNonVisitedCustList and 5 getFlagsList.
     * Example: six layers with only 1 and 5 visible save "010001".
     */
    public void showLayers(boolean bEreaseMap) {
    	
        String strLayerselStat="";
    	// --------------------------------------------------------
    	// Limpiamos mapa y mostramos las capas seleccionadas
    	// --------------------------------------------------------
    	if(bEreaseMap) 
    		this.mapOffline.clearOfflineMap();
        for(int i=0;i<layers.size();i++) {
            Layer layer = layers.get(i);
            if(layer.isVisible()) {
            	strLayerselStat += "1";
                switch(i) {
                case(0):
                	if(bWPsDownloaded)
                		getSugRouteInfo();
                    break;
                case(1):
                	int nAssigned=0;
					try{
						DBCommands dbManager = new DBCommands(this.getApplicationContext());
				        nAssigned = dbManager.getNumAssigned();
                    } catch(Exception e) {}
				if(nAssigned > 0)
					showWPs();
                    break;
                case(2):
                	getTrackingInfo();
                    break;
                case(3):
                	getVisitedCustList();
                    break;
                case(4):
                	getNonVisitedCustList();
                    break;
                case(5):
                	getFlagsList();
                    break;
                default:
                    break;
                }
            }
            else {
            	strLayerselStat += "0";
                switch(i){
                    default:
                        break;
                }
            }       
        }    	
        // --------------------------------------------------------
        // Guardamos el status de seleccion de capas y refrescamos
        // lo requerido.
        preferences.edit().putString("LayerselStat", strLayerselStat).commit();
    	this.mapOffline.renderRefreshOfflineMap();
    }
     
    /**
     * Sets one character of the saved LayerselStat to '1' or '0' and commits it. The in-memory
     * layers list is not touched, so callers reload it with rebuildLayersFromPref when this
     * returns true. Returns false for indexes outside 0..5, or when the saved string is too short
     * for the index, since that exception is swallowed.
     */
    private boolean manualEnableLayer(int nLayer, boolean bEnable) {
    	
    	boolean bRetVal = false;
    	try {
	    	if((nLayer >= 0) && (nLayer <= 5)) {
	            String strLayerselStat = null;
	            strLayerselStat = preferences.getString("LayerselStat", getResources().getString(R.string.default_layerselStat));
	            char[] LayerselStatChars = strLayerselStat.toCharArray();
	            if(bEnable)
	            	LayerselStatChars[nLayer] = '1';
	            else
	            	LayerselStatChars[nLayer] = '0';
	            strLayerselStat = String.valueOf(LayerselStatChars);
	            preferences.edit().putString("LayerselStat", strLayerselStat).commit();
	            bRetVal = true;
	    	}
    	} catch (Exception e) {}
    	return bRetVal;
    }
    
    @SuppressWarnings("unused")
	private void GetPOIAttributes(LatLng point, String address) {
    	    	
    	final LatLng final_pt = point;
    	final String final_addr = address;
    	ArrayList<Point> points = new ArrayList<Point>();
    	// add dialog that asks for data about point
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String[] t_data = getResources().getStringArray(R.array.origin_en);
        builder.setTitle(R.string.chooseOrigin_en)
    	.setSingleChoiceItems(t_data, -1, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	dialog.dismiss();
    	    	switch(item) {
        	    	case 0:IntermediatePOI(getResources().getString(R.string.originpoi),final_pt, final_addr);break; 
        	    	case 1:IntermediatePOI(getResources().getString(R.string.intermediate_en),final_pt, final_addr);break;
        	    	case 2:IntermediatePOI(getResources().getString(R.string.destination_en),final_pt, final_addr);break;
    	    	}
    	    }
        });
        builder.create();
        builder.show();
    }
    

    /**
     * Opens point capture in add mode with id -1 and an order one past the current visitPoints
     * count. The selected day is sent as yyyy-MM-dd with both month and day zero-padded.
     */
    private void IntermediatePOI(String typeOfOrigin, LatLng point, String address) {
    	
		Intent CaptureOfPointOfInterest = new Intent(getApplicationContext(), CaptureOfPointOfInterest.class);
		CaptureOfPointOfInterest.putExtra("id", -1);
		CaptureOfPointOfInterest.putExtra("orden", visitPoints.size()+1);
		CaptureOfPointOfInterest.putExtra("operation", "add");
		CaptureOfPointOfInterest.putExtra("latitude", point.latitude);
		CaptureOfPointOfInterest.putExtra("longitude", point.longitude);
		CaptureOfPointOfInterest.putExtra("address", address);
		CaptureOfPointOfInterest.putExtra("type", typeOfOrigin);
        
        String day = "";
        if(mDay<10) day = "0";
        day += Integer.toString(mDay);
        int rMonth = mMonth+1;
        String month = "";
        if(rMonth<10) month = "0";
        month += Integer.toString(rMonth);
		String date = Integer.toString(mYear) + "-" + month + "-" + day;
		
		CaptureOfPointOfInterest.putExtra("date", date);
		CaptureOfPointOfInterest.putExtra("cedi", "");
		startActivityForResult(CaptureOfPointOfInterest, ADD_POI_REQUEST_CODE);
    }
    
    // --------------------------------------------------------
    // BORRAR CALCULOS ANTERIORES, (LIMPIAR ARREGLOS Y EL MAPA)
    // preguntamos al usuario antes de proceder
    // --------------------------------------------------------
    private void clearDataDialog() { 
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.ClearDataWindowTitle);
		alert.setMessage(R.string.clearDataMessage);
		alert.setPositiveButton(getResources().getString(R.string.btnYes), 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearData(true);		
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.btnNo), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();                
		    }
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
    }
    
    /**
     * Answering yes starts SaveShutdownTask, which sends the logout transmission and finishes the
     * activity; the back key leads here too.
     */
    private void exitDialog() {
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.ExitWindowTitle);
		alert.setMessage(R.string.exitWindowMessage);
		alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			SaveShutdownTask saveShutdownTask = new SaveShutdownTask();
            saveShutdownTask.execute();
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.btnNo), 
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();                
		}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();   	
    }

    /**
     * Answering yes stops point capture and clears the route, including the server copy.
     */
    private void cancelCaptureDialog() {
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.CancelWindowTitle);
		alert.setMessage(R.string.cancelPointCapture);
		alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	            capturePoints = false;                
	            clearData(true);			
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.btnNo), 
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();                
		}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
    }
    
    /**
     * Draws the stored suggested route as one polyline and recentres on its last point. An empty
     * table recentres on 0,0, which locateOnMap reports as an invalid position. Exceptions are
     * swallowed, so showLayers goes on with the remaining layers.
     */
    private void getSugRouteInfo() {
    	DBCommands dbManager = null;
    	List<FastPoint> sugRouteArr = null;
    	
    	try{
			dbManager = new DBCommands(this.getApplicationContext());
			sugRouteArr = dbManager.GetSugRoutePoints();
			double dLocalLat=0.0;
            double dLocalLon=0.0;
	    	ArrayList<double[]> lstSugRoute=new ArrayList<double[ ]>();
	    	for(int i=0;i<sugRouteArr.size();i++) {
	    		FastPoint fp = new FastPoint();
            	double[ ] ltlgArr = new double[2];
            	fp = sugRouteArr.get(i);
            	ltlgArr[0] = fp.Coords.Longitude;
            	ltlgArr[1] = fp.Coords.Latitude;
            	dLocalLat = fp.Coords.Longitude;
            	dLocalLon = fp.Coords.Latitude;
            	lstSugRoute.add(ltlgArr);
	    	}
	        this.mapOffline.drawPolylineList(0,lstSugRoute);
			locateOnMap(dLocalLat, dLocalLon);
    	} catch(Exception e) {String s = e.toString();}
    }

    /**
     * Sends a read request for cediID and discards the response; only a failure reaches the user.
     */
    private void sincronizaData() {
    	
    	String apacheServiceHost = preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host));
        String apacheServicePort = preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)));
        String optimizedPointsServiceURL = preferences.getString("prefPoisServiceURL", getResources().getString(R.string.default_pois_servlet));
        String operation = getResources().getString(R.string.readOperation);
        String url = "http://" + apacheServiceHost + ":" + apacheServicePort + optimizedPointsServiceURL;
        url += "?" + "oper=" + operation;
        url += "&pid=" + cediID;
        
        try {
        	RestClient.getURL_AsArray(url);
        } catch(Exception e) {
        	showErrorMessageWindow("Error al intentar sincronizar informaci\u00f3n con el servidor");
        }
    }
    
    /**
     * With removeFromServer, the selected day's route is deleted on the service first. The local
     * counters and visitPoints are reset only when the first returned object has status true; a
     * false status shows its errorcode, and an exception shows a generic error. Without the flag,
     * only the local reset happens.
     */
    private void clearData(boolean removeFromServer){
    	
    	if(removeFromServer){

        	String apacheServiceHost = preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host));
            String apacheServicePort = preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)));
            String optimizedPointsServiceURL = preferences.getString("prefPoisServiceURL", getResources().getString(R.string.default_pois_servlet));
            String operation = getResources().getString(R.string.deleteOperation);
            String day = "";
            if(mDay<10) day = "0";
            day += Integer.toString(mDay);
            int rMonth = mMonth+1;
            String month = "";
            if(rMonth<10) month = "0";
            month += Integer.toString(rMonth);
            String url = "http://" + apacheServiceHost + ":" + apacheServicePort + optimizedPointsServiceURL;
            url += "?oper=" + operation;
            url += "&pid=" + cediID;
            url += "&fecha=" + Integer.toString(mYear) + "-" + month + "-" + day;
            JSONArray response = null;
            try {
            	response = RestClient.getURL_AsArray(url);
            	JSONObject json = response.getJSONObject(0);
            	if(json.getBoolean("status")){
                	// borramos la variable interna de control y el arreglo de puntos
                	distanceInMeters = 0;
                	timeInSeconds = 0;
                   	visitPoints.clear();
            	}
            	else{
            		int errorcode = json.getInt("errorcode");
                	showErrorMessageWindow("Error al intentar a\u00F1adir punto en el servidor ("+errorcode+")");
            	}
            } catch(Exception e) {
            	showErrorMessageWindow("Error al intentar eliminar ruta en el servidor");
            }
    	}
    	else{
    		// borramos la variable interna de control y el arreglo de puntos
    		distanceInMeters = 0;
    		timeInSeconds = 0;
    		visitPoints.clear();
    	}
    }

    /**
     * Example: 12345 m and 7500 s give 12.35 Km and 125 minutes, which splits into 2 hours with 5
     * minutes left and is shown as "2.5"; the cost is 2 × 12.345 = 24.69. Exactly 60 minutes stays
     * in minutes, because the split needs more than 60. The decimal separator follows the default
     * locale.
     */
    private void showRouteInfo() {
    	
    	// --------------------------------------------------------
    	// Tiempo y distancia estimada de ruta
    	// --------------------------------------------------------
    	float kmeters = distanceInMeters/1000f;
    	String s = "- " + getResources().getString(R.string.distanceText) + " " + String.format("%1.2f",kmeters) + " Km\n";
    	String time = "- " + getResources().getString(R.string.timeText) + " ";
    	int minutes = Math.round(timeInSeconds / 60f);
    	int hours = 0;
    	if(minutes > 60) {
    		hours = minutes / 60;
    	}
    	if(hours>0) {
    		minutes -= (hours * 60);
    		time += Integer.toString(hours) + "." + Integer.toString(minutes) + " " + getResources().getString(R.string.hoursText);
    	}
    	else {
    		time+= Integer.toString(minutes) + " " + getResources().getString(R.string.minutesText);
    	}
    	time += "\n";
    	// --------------------------------------------------------
    	// HACEMOS ESTIMADO DE COSTO, 2 por km
    	// --------------------------------------------------------
    	String cost = "- " + getResources().getString(R.string.costText) + ": $" + String.format("%1.2f",(2.0f * kmeters));
    	// --------------------------------------------------------
    	String strNoVisits;
    	String strEvents;
    	String strVisits;
    	String strAssigned;
    	int nNoVisits=0;
    	int nEvents=0;
    	int nVisits=0;
    	int nAssigned=0;

		DBCommands dbManager = new DBCommands(this.getApplicationContext());
	    nNoVisits = dbManager.getNumNoVisits();
	    nEvents = dbManager.getNumEvents();
	    nAssigned = dbManager.getNumAssigned();
	    // Visits are not counted directly; they are derived as assigned minus non-visited from the
	    // database counts.
	    nVisits = nAssigned - nNoVisits;

	    strVisits = "- " + getResources().getString(R.string.VisitsText) + ": " + String.valueOf(nVisits) + "\n";
    	strNoVisits = "- " + getResources().getString(R.string.NoVisitsText) + ": " + String.valueOf(nNoVisits) + "\n";
    	strEvents = "- " + getResources().getString(R.string.EventsText) + ": " + String.valueOf(nEvents) + "\n";
    	strAssigned = "- " + getResources().getString(R.string.AssignedText) + ": " + String.valueOf(nAssigned) + "\n";

    	// --------------------------------------------------------
    	String message = getResources().getString(R.string.summaryText) + ":\n";
    	message += strAssigned;
    	message += strVisits;
    	message += strNoVisits;
    	message += strEvents;
    	// --------------------------------------------------------
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(R.string.RouteInfoWindowTitle);
    	alert.setMessage(message);
    	alert.setCancelable(false);
    	alert.setPositiveButton(getResources().getString(R.string.btnAcept), 
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.cancel();                
    				}
    			});
    	alert.create().show();
    }
    
    @Override
    public void onBackPressed() {
    	exitDialog();
    }
    
    /**
     * Non-cancelable, indeterminate dialog kept in pd so the caller can dismiss it later.
     */
    public void showProgressWindow(){
    	
        pd = new ProgressDialog(this);
        pd.setTitle(getResources().getString(R.string.processing));
        pd.setMessage(getResources().getString(R.string.wait_please));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    /**
     * The list is replaced before decoding, so if decode throws, decodedSugRouteLst is left empty
     * and storeSugRouteList then stores an empty route.
     */
    private void parseSugRoute(String strEncodeSugRoute) {

    	PolylineDecoder plDecoder = new PolylineDecoder();
    	decodedSugRouteLst = new ArrayList<Point>();
    	decodedSugRouteLst = plDecoder.decode(strEncodeSugRoute); 	
    }
    
    /**
     * Rebuilds the table first so that the decoded points replace the stored route instead of
     * extending it.
     */
    private void storeSugRouteList() {
    	
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.rebuildSugRouteList(); 
    	dbManager.storeSugRouteLst(decodedSugRouteLst);
    }
    
    /**
     * Converts trackingPoints to latitude/longitude pairs and draws them as one polyline, but only
     * when ParserTrackingTask produced at least one non-empty path.
     */
    private void drawTracking(LatLng posAux) {

        LatLng llPosition;
		ArrayList<double[ ]> lstRealRoute=new ArrayList<double[ ]>();
		if(trackingPoints!=null) {
	    	for(int i=0;i<trackingPoints.size();i++) {
				llPosition = trackingPoints.get(i);
				double[ ] ltlgArr = {llPosition.latitude, llPosition.longitude};
	    		lstRealRoute.add(ltlgArr);
	    	}
	    	if(tracking.size() > 0)
	        	this.mapOffline.drawPolylineList(0,lstRealRoute);
		}
    }
    
    // Busca el cliente en la lista local de clientes; sirve para
    // decidir si una marca recibida corresponde a un cliente valido
    private boolean IsClientByID(long clientID) {
    	
    	Cliente vc;
    	boolean bRetVal = false;
    	// Linear scan; while clientes is still empty, every id counts as unknown.
    	for(int i=0;i<clientes.size();i++) {
    		vc = new Cliente();
    		vc = clientes.get(i);
    		if(vc.id == clientID) {
    			bRetVal = true;
    			break;
    		}
    	}
    	return bRetVal;
	}
    
    /**
     * Places marker type 1, labelled "id-name", for each visited client loaded by
     * getVisitedCustList.
     */
    private void drawVisitedCust() {
    	 
    	Cliente vc;
    	int nWPlen=0;
    	LatLng vcPosition = null;
    	boolean bValidPos = false;
    	String strDispText="";
    	
    	nWPlen = visitClientesArr.size();
    	if(nWPlen > 0) {
	    	for(int i=0;i<nWPlen;i++) {
	    		vc = new Cliente();
	    		vc = visitClientesArr.get(i);
	    		strDispText = String.valueOf(vc.id) + "-" + vc.nombre;
	    		mapOffline.addMarker(1,vc.latitud,vc.longitud,strDispText);
	    	}
	    	if(bValidPos)
	    		mapOffline.RecenterOfflineMap(15, vcPosition.latitude, vcPosition.longitude);
    	}
    }
    
    /**
     * Places marker type 0 for each non-visited client; the ids 0 and 9999999 used for origin and
     * destination rows are left off the layer.
     */
    private void drawNonVisitedCust() {
    	
    	Cliente vc;
    	int nWPlen=0;
    	LatLng vcPosition = null;
    	boolean bValidPos = false;
    	String strDispText="";
    	long lOrigin=0, lDest=9999999; // siempre quitar Origen y Destino 
    	
    	nWPlen = nonVisitClientesArr.size();
    	if(nWPlen > 0) {
	    	for(int i=0;i<nWPlen;i++) {
	    		vc = nonVisitClientesArr.get(i);
	    		if (vc.id==lOrigin || vc.id==lDest) continue;
	    		strDispText = String.valueOf(vc.id) + "-" + vc.nombre;
	    		mapOffline.addMarker(0,vc.latitud,vc.longitud,strDispText);
	    	}
	    	if(bValidPos && vcPosition.latitude!=0 && vcPosition.longitude!=0) // si no es 0,0
	    		mapOffline.RecenterOfflineMap(15, vcPosition.latitude, vcPosition.longitude); 
    	}
    }
    
    /**
     * Places marker type 2 for each flag, labelled with its id and the rfc field, which
     * ParserFlagsTask fills from vfgEXF1.
     */
    private void drawFlags() {      
    	
    	Cliente vc;
    	int nWPlen=0;
    	LatLng vcPosition = null;
    	boolean bValidPos = false;
    	String strDispText="";

    	nWPlen = flagsArr.size();
    	if(nWPlen > 0) {
	    	for(int i=0;i<nWPlen;i++) {
	    		vc = new Cliente();
	    		vc = flagsArr.get(i);
		    	strDispText = String.valueOf(vc.id) + "-" + vc.rfc;
	    		mapOffline.addMarker(2,vc.latitud,vc.longitud,strDispText);
	    	}
	    	if(bValidPos)
	    		mapOffline.RecenterOfflineMap(15, vcPosition.latitude, vcPosition.longitude);
    	}
    }
    
    private void StoreNewFlag(Cliente vc) {
    	
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.StoreFlags(vc);
    }

    private void ClientVisited(Cliente vc) {
    	
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.StoreVisitedCust(vc);
    }
    
    private void ClientNonVisited(Cliente vc) {
    	
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	dbManager.StoreNonVisitedCust(vc);
    }
    
    /**
     * True when the visited table has a row with exactly this name; ParserNonVisitedCustTask uses
     * it to skip entries that were already visited.
     */
    private boolean IsClientVisitedByName(String strClientName) {
    	
    	DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	Cliente cliente = dbManager.getVisitedCustByName(strClientName);
    	return (cliente!=null);
    }

    /**
     * Loads the visited table into visitClientesArr and draws it; the empty list created first is
     * replaced by the database result.
     */
    private void getVisitedCustList() {
    	 
    	visitClientesArr=new ArrayList<Cliente>();
		DBCommands dbManager = new DBCommands(this.getApplicationContext());
    	visitClientesArr = dbManager.getStoredVisitedCustList();
		drawVisitedCust();
    }

    private void getNonVisitedCustList() {
    	// --------------------------------------------------------
    	nonVisitClientesArr=new ArrayList<Cliente>();
		// --------------------------------------------------------
		DBCommands dbManager = new DBCommands(this.getApplicationContext());
		nonVisitClientesArr = dbManager.getStoredNonVisitedCustList();
		drawNonVisitedCust();
    	// --------------------------------------------------------
    }

    private void getFlagsList() {
    	// --------------------------------------------------------
    	flagsArr=new ArrayList<Cliente>();
		// --------------------------------------------------------
		DBCommands dbManager = new DBCommands(this.getApplicationContext());
		flagsArr = dbManager.getFlagsList();
		drawFlags();
    	// --------------------------------------------------------
    }

    /**
     * Draws every stored tracking point as one polyline in latitude/longitude order and recentres
     * on the last one. An empty table recentres on 0,0, which triggers the invalid-position alert.
     * Exceptions are swallowed.
     */
    private void getTrackingInfo() {

    	double dLocalLat=0.0;
        double dLocalLon=0.0;
    	
    	try {
    		DBCommands dbManager = new DBCommands(this.getApplicationContext());
	    	List<FastPoint> trackArr = dbManager.GetAllTrackingPoints();
	    	ArrayList<double[ ]> lstRealRoute=new ArrayList<double[ ]>();
	    	for(int i=0;i<trackArr.size();i++) {
	    		FastPoint fp = new FastPoint();
            	double[ ] ltlgArr = new double[2];
                fp = trackArr.get(i);
	    		ltlgArr[0] = fp.Coords.Latitude;
	    		ltlgArr[1] = fp.Coords.Longitude;
	    		dLocalLat = fp.Coords.Latitude;
	    		dLocalLon = fp.Coords.Longitude;
	    		lstRealRoute.add(ltlgArr);
	    	}
	        this.mapOffline.drawPolylineList(0,lstRealRoute);
			locateOnMap(dLocalLat, dLocalLon);
    	}catch(Exception e) {String s = e.toString();}
    }
	
    /**
     * Builds the suggested-route request for the selected day and starts GetSugRouteTask. The
     * month is zero-padded but the day is not, so month index 2 and day 7 give "-03-7". This URL
     * is built without a port, unlike the three feature downloads below.
     */
    private void getSugRouteServ() {
    	
    	boolean errorFlag = false;

		Calendar.getInstance();
        int year = mYear;
        int month = mMonth+1;
        int day = mDay;
        String date = Integer.toString(year) + "-" + ((month<10)? "0" : "") + Integer.toString(month) + "-" + Integer.toString(day);
        String gecodeServerHost = preferences.getString("prefGeocodeServerHost", getResources().getString(R.string.geocode_server_host));
        String gecodeServiceURL = preferences.getString("prefGeocodeServiceURL", getResources().getString(R.string.bonafont_sugroute_servlet));
        String getSugRouteUrl = "http://" + gecodeServerHost + gecodeServiceURL;
        getSugRouteUrl += "?" + "mid=" + mid + "&pid=" + cediID + "&fecha=" + date;
        GetSugRouteTask getSugRouteTask = new GetSugRouteTask();
        try {
        	getSugRouteTask.execute(getSugRouteUrl);
        } catch (Exception e) {
        	errorFlag = true;
        	e.getMessage();
        }
        if(errorFlag)
			showErrorMessageWindow(getResources().getString(R.string.ERROR_DOWNLOAD_SUGROUTE));
    }
    
    /**
     * Requests the VISITA feature for cediID, routeID and the selected day; the three feature
     * downloads share host, port and servlet preferences and differ only in FEATUREID and the task
     * that parses the reply.
     */
    private void getVisitedCustServ() {
    	
    	boolean errorFlag = false;

		Calendar.getInstance();
        int year = mYear;
        int month = mMonth+1;
        int day = mDay;
        String date = Integer.toString(year) + "-" + ((month<10)? "0" : "") + Integer.toString(month) + "-" + Integer.toString(day);
        String gecodeServerHost = preferences.getString("prefGeocodeServerHost", getResources().getString(R.string.geocode_server_host));
        String gecodeServerPort = preferences.getString("prefGeocodeServerPort", Integer.toString(getResources().getInteger(R.integer.geocode_server_port)));
        String gecodeServiceURL = preferences.getString("prefGeocodeServiceURL", getResources().getString(R.string.default_geocode_servlet));
        String getVisitedCustUrl = "http://" + gecodeServerHost + ":" + gecodeServerPort + gecodeServiceURL;
        getVisitedCustUrl += "?" + "FEATUREID=VISITA&PID=" + cediID + "&RID=" + routeID + "&FECHA=" + date;
        GetVisitedCustTask getVisitedCustTask = new GetVisitedCustTask();
        try {
        	getVisitedCustTask.execute(getVisitedCustUrl);
        } catch (Exception e) {
        	errorFlag = true;
        	e.getMessage();
        }
        if(errorFlag)
			showErrorMessageWindow(getResources().getString(R.string.ERROR_DOWNLOAD_VISITEDCUST));
    }
    
    /**
     * Same request pattern with FEATUREID=NOVISITADOS, handled by GetNonVisitedCustTask.
     */
    private void getNonVisitedCustServ() {
    	
    	boolean errorFlag = false;

		Calendar.getInstance();
        int year = mYear;
        int month = mMonth+1;
        int day = mDay;
        String date = Integer.toString(year) + "-" + ((month<10)? "0" : "") + Integer.toString(month) + "-" + Integer.toString(day);
        String gecodeServerHost = preferences.getString("prefGeocodeServerHost", getResources().getString(R.string.geocode_server_host));
        String gecodeServerPort = preferences.getString("prefGeocodeServerPort", Integer.toString(getResources().getInteger(R.integer.geocode_server_port)));
        String gecodeServiceURL = preferences.getString("prefGeocodeServiceURL", getResources().getString(R.string.default_geocode_servlet));
        String getNonVisitedCustUrl = "http://" + gecodeServerHost + ":" + gecodeServerPort + gecodeServiceURL;
        getNonVisitedCustUrl += "?" + "FEATUREID=NOVISITADOS&PID=" + cediID + "&RID=" + routeID + "&FECHA=" + date;
        GetNonVisitedCustTask getNonVisitedCustTask = new GetNonVisitedCustTask();
        try {
        	getNonVisitedCustTask.execute(getNonVisitedCustUrl);
        } catch (Exception e) {
        	errorFlag = true;
        	e.getMessage();
        }
        if(errorFlag)
        	showErrorMessageWindow(getResources().getString(R.string.ERROR_DOWNLOAD_NONVISITEDCUST));
    }
    
    /**
     * Same request pattern with FEATUREID=WAYPOINTEX, handled by GetFlagsTask.
     */
    private void getFlagsServ() {
    	
    	boolean errorFlag = false;

		Calendar.getInstance();
        int year = mYear;
        int month = mMonth+1;
        int day = mDay;
        String date = Integer.toString(year) + "-" + ((month<10)? "0" : "") + Integer.toString(month) + "-" + Integer.toString(day);
        String gecodeServerHost = preferences.getString("prefGeocodeServerHost", getResources().getString(R.string.geocode_server_host));
        String gecodeServerPort = preferences.getString("prefGeocodeServerPort", Integer.toString(getResources().getInteger(R.integer.geocode_server_port)));
        String gecodeServiceURL = preferences.getString("prefGeocodeServiceURL", getResources().getString(R.string.default_geocode_servlet));
        String getFlagsUrl = "http://" + gecodeServerHost + ":" + gecodeServerPort + gecodeServiceURL;
        getFlagsUrl += "?" + "FEATUREID=WAYPOINTEX&PID=" + cediID + "&RID=" + routeID + "&FECHA=" + date;
        GetFlagsTask getFlagsTask = new GetFlagsTask();
        try {
        	getFlagsTask.execute(getFlagsUrl);
        } catch (Exception e) {
        	errorFlag = true;
        	e.getMessage();
        }
        if(errorFlag)
        	showErrorMessageWindow(getResources().getString(R.string.ERROR_DOWNLOAD_FLAGS));
    }
    
    /**
     * Non-cancelable error dialog whose button only closes it; it is built on selfReference, so
     * inner classes can call it too.
     */
    private void showErrorMessageWindow(String errorMessage) {
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(selfReference);
		alert.setTitle(R.string.ErrorWindowTitle);
		alert.setMessage(errorMessage);
		alert.setCancelable(false);
		alert.setPositiveButton(getResources().getString(R.string.btnAcept), 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();                
			}
		});
		alert.create().show();
    }
    
    private void showAlertMessageWindow(String alertMessage) {
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(selfReference);
		alert.setTitle(R.string.AlertWindowTitle);
		alert.setMessage(alertMessage);
		alert.setCancelable(false);
		alert.setPositiveButton(getResources().getString(R.string.btnAcept), 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();                
			}
		});
		alert.create().show();
    }
    
    /**
     * visitPoints must hold at least one point, because its first and last entries are read.
     */
    private void navigateRoute(){
        
    	LatLng point;
        String uri = "http://maps.google.com/maps?saddr=";      
        point = visitPoints.get(0).position;
        uri += String.format("%.6f",(float)point.latitude).replace(",", ".") + ",";
        uri += String.format("%.6f",(float)point.longitude).replace(",", ".");
        point = visitPoints.get(visitPoints.size()-1).position;
        uri = uri + "&daddr=";
        uri += String.format("%.6f",(float)point.latitude).replace(",", ".") + ",";
        uri += String.format("%.6f",(float)point.longitude).replace(",", ".");
        
        String params = "";
        
        String encodedUri = uri;
        encodedUri += params;
        Log.d("MapActivity", "NavigateURI: " + encodedUri);
        Uri intentUri = Uri.parse("google.navigation:q=19.382070,-99.256168");
        Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
        startActivity(intent);
        try {
        this.wait(60000);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        intentUri = Uri.parse("google.navigation:q=19.442086,-99.178963");
        intent = new Intent(Intent.ACTION_VIEW, intentUri);
        startActivity(intent);
    }

    private void showNoInternetDialog() {
    	
    	String msg = getResources().getString(R.string.NO_INTERNET_CONNECTION_ERROR_MESSAGE);
    	showErrorMessageWindow(msg);
    }
    
    /**
     * DATA_TRANSMITTED_STATE is the final step of shutdown: progDialogFinalTx is dismissed when
     * set and the process ends with System.exit(0). Other states are ignored.
     */
    public void onReceiveCommBroadcast(Context c,Intent i) {
    	
    	 int iState = i.getIntExtra("CommState", 0);
    	 switch(iState) {
    	 	case(DATA_TRANSMITTED_STATE): 
    	 		if (progDialogFinalTx != null)
    	 			progDialogFinalTx.dismiss();
    		 	System.exit(0);
    	 		break;
    	 	default: break;
    	 }	 
     }
     
     /**
      * Replaces commService with a logout=true intent and starts CommService; SaveShutdownTask
      * calls it from its background thread.
      */
     protected void startCommService() {
    	 
    	CommService.tracking = trackingStore.repository;
 	    commService = new Intent(selfReference, CommService.class);
        Bundle bundle = new Bundle();
        bundle.putString("token", selfReference.token);
        bundle.putString("commLogout", "true");
        commService.putExtras(bundle);
        startService(commService);
     }

    @Override   
     public void onMapClick(LatLng arg0) { 
    	
    } 
    
    /**
     * Shown when the provider is disabled; answering yes opens the system location settings.
     */
    private void buildAlertMessageNoLocMng() {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.AlertMsg);
        builder.setMessage(R.string.LocUnEnaLaunchConfig);
        builder.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Shown whenever a position with a zero coordinate is to be used; the only button closes it.
     */
    private void buildAlertMessageNoValidLoc() {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.AlertMsg);
        builder.setMessage(R.string.unvalidLocMoveToOpenAir);
        builder.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            	dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

	@Override
	public void onLocationChanged(Location location) {
    	    	
		// A null location, which getLastKnownLocation can return, leaves the previous coordinates
		// in place.
		if(location != null) {
			dLat = location.getLatitude();
			dLon = location.getLongitude();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		String msg = getResources().getString(R.string.GPSEnabled);
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onProviderDisabled(String provider) {
		buildAlertMessageNoLocMng();
	}
	
	/** Descarga el JSON de direcciones y lo pasa a ParserTask */
	private class DownloadTask extends AsyncTask<String, Void, String>{
	
         public ProgressDialog progressDialog;

         @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog = ProgressDialog.show(MapActivity.this,getResources().getString(R.string.processing),getResources().getString(R.string.wait_please));
	     }
	
	    @Override
	    protected String doInBackground(String... url) {
			
			String data = "";
			try{
		    	data = downloadUrl(url[0]);
			}catch(Exception e){Log.d("Background Task",e.toString());}
			return data;
		}
	
	    @Override
		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        if((result != null) && (result.trim().length() > 0)){
		        ParserTask parserTask = new ParserTask();
		        parserTask.execute(result.trim());
        	}
	        this.progressDialog.dismiss();
		}
	}
	
	/** Interpreta el JSON de direcciones y dibuja la ruta en el mapa */
	private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> >{

	    @Override
	    protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			List<List<HashMap<String, String>>> routes = null;
			try{
		        JSONObject jObject1 = new JSONObject(jsonData[0]);
		        JSONObject jObject2 = new JSONObject(jsonData[0]);
		        JSONObject jObject3 = new JSONObject(jsonData[0]);
		        DirectionsJSONParser parser = new DirectionsJSONParser();
		        routes = parser.parse(jObject1);
		        distanceInMeters = parser.getDistance(jObject2);
		        timeInSeconds = parser.getTime(jObject3);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
	    }

	    @Override
		protected void onPostExecute(List<List<HashMap<String,String>>> result) {
	    	ArrayList<LatLng> points = null;
	    	PolylineOptions lineOptions = null;
	    	MarkerOptions markerOptions = new MarkerOptions();
	        ArrayList<double[ ]> lstPolylnRoute=new ArrayList<double[ ]>();

	        // Every returned path is flattened into one list of latitude/longitude pairs and drawn
	        // as a single polyline.
	        for(int i=0;i<result.size();i++){
	
	            points = new ArrayList<LatLng>();
	            lineOptions = new PolylineOptions();
	            List<HashMap<String, String>> path = result.get(i);
	            for(int j=0;j<path.size();j++){
	                HashMap<String,String> point = path.get(j);
	
	                double lat = Double.parseDouble(point.get("lat"));
	                double lng = Double.parseDouble(point.get("lng"));
	                LatLng position = new LatLng(lat, lng);
	
	                points.add(position);
                    double[ ] ltlgArr = {lat, lng};
                    lstPolylnRoute.add(ltlgArr);
	            }
	
	            lineOptions.addAll(points);
	            lineOptions.width(4);
	            lineOptions.color(Color.BLUE);
	        }
	        MapActivity.this.mapOffline.drawPolylineList(0,lstPolylnRoute);
			MapActivity.this.mapOffline.renderRefreshOfflineMap();
	        MapActivity.this.downloadTask.progressDialog.dismiss();
		}
	}
	
	/** Interpreta el JSON de tracking y dibuja el recorrido */
	private class ParserTrackingTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>> >  >{

		@Override
	    protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			List<List<HashMap<String, String>>> routes = null;
			try{
	    		TrackingJSONParser parser = new TrackingJSONParser();
		        routes = parser.parse(new JSONObject(jsonData[0]));
			}catch(Exception e){
				routes = new ArrayList<List<HashMap<String, String>>>();
				Log.e("ParserLocationTask","doInBackGorund() Exception:" + e.getMessage());
			}
			return routes;
	    }

	    @Override
		protected void onPostExecute(List<List<HashMap<String,String>>> result) {
	    	ArrayList<LatLng> points = null;
	    	LatLng posAux = null;
	    	MapActivity.this.tracking = new ArrayList<PolylineOptions>();
	    	MapActivity.this.trackingPoints = new ArrayList<LatLng>();
	        for(int i=0;i<result.size();i++){
	        	List<HashMap<String, String>> path = result.get(i);
	        	points = new ArrayList<LatLng>();
		        for(int j=0;j<path.size();j++){
		        	HashMap<String,String> point = path.get(j);
		        	double lat = Double.parseDouble(point.get("lat"));
		       		double lng = Double.parseDouble(point.get("lng"));
		       		LatLng position = new LatLng(lat, lng);
		       		posAux = position;
		       		points.add(position);
		       		trackingPoints.add(position);		       		
		        }
		        // Only non-empty paths become polylines, which is what drawTracking checks before
		        // drawing.
		        if(points.size() > 0) {
		        	PolylineOptions pathLine = new PolylineOptions();
		        	pathLine.addAll(points);
		        	pathLine.width(4);
		        	pathLine.color(Color.RED);
		        	tracking.add(pathLine);
		        }
	        }
	        if(posAux != null) {
		        drawTracking(posAux);
	        }
			else {
				LatLng posAux1 = new LatLng(0.0,0.0);
			    drawTracking(posAux1);
			}
		}
	}
	
	/** Descarga la ruta sugerida y la pasa a ParserSugRouteTask */
	private class GetSugRouteTask extends AsyncTask<String, Void, String>{
	
         public ProgressDialog progressDialog;
         @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog = ProgressDialog.show(MapActivity.this,getResources().getString(R.string.processing),getResources().getString(R.string.wait_please));
	     }
	
	    @Override
	    protected String doInBackground(String... url) {
			String data = "";
			try{
		    	data = downloadUrl(url[0]);
			}catch(Exception e){}
			return data;
		}

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        this.progressDialog.dismiss();
	        if(result.length() == 0) { // descarga fallida: se conserva la ruta guardada
	        	LayerDataDwldErrorMsg();
	        	return;
	        }
			try{
	            ParserSugRouteTask parserSugRouteTask = new ParserSugRouteTask();
	            parserSugRouteTask.execute(result);
			}catch(Exception e){}
		}
    }

	/** Decodifica la ruta sugerida y la guarda en la BD local */
	private class ParserSugRouteTask extends AsyncTask<String, Void, String>{

	    public ProgressDialog progressDialog;
         @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog = ProgressDialog.show(MapActivity.this,getResources().getString(R.string.processing),getResources().getString(R.string.wait_please));
	     }
	    
         @Override 
	    protected String doInBackground(String... results) {
         
            String data = "";
            try {
            	parseSugRoute(results[0]);
            } catch (Exception e) {
            	Log.e("GetLocationTask", "doInBackground error: " + e.toString());
            }
			return data;
	    }

	    @Override
		protected void onPostExecute(String result) {
	    	 
	    	super.onPostExecute(result);
			storeSugRouteList();
			showLayers(true);
		    this.progressDialog.dismiss();
		}
	}
	
	/** A class, to download tracking Hash Map */
	private class GetTrackingTask extends AsyncTask<String, Void, String>{
	
         public ProgressDialog progressDialog;
         @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog =  ProgressDialog.show(MapActivity.this,getResources().getString(R.string.processing),getResources().getString(R.string.wait_please));
	     }
	
	    @Override
	    protected String doInBackground(String... url) {
			String data = "";
			try{
		    	data = downloadUrl(url[0]);
			}catch(Exception e) {
				Log.d("GetTrackingTask",e.toString());
			}
			return data;
		}
	
	    @Override
		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        ParserTrackingTask parserTrackTask = new ParserTrackingTask();
	        try {
		        // get blocks this UI-thread callback for up to two minutes while the parser's
		        // background work runs. Timeout and interruption are only logged, and the parser's
		        // own onPostExecute runs after this method returns.
		        parserTrackTask.execute(result).get(2, TimeUnit.MINUTES);
	        } catch(InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
	        this.progressDialog.dismiss();
		}
	}
	
	/** Descarga los clientes visitados */
	private class GetVisitedCustTask extends AsyncTask<String, Void, String>{
	
         public ProgressDialog progressDialog;
         @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog =  ProgressDialog.show(MapActivity.this,getResources().getString(R.string.processing),getResources().getString(R.string.wait_please));
	     }
	
	    @Override
	    protected String doInBackground(String... url) {
			String data = "";
			try{
		    	data = downloadUrl(url[0]);
			}catch(Exception e) {}
			return data;
		}
	
	    @Override
		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        ParserVisitedCustTask parserVisitedCustTask = new ParserVisitedCustTask();
	        try {
		        parserVisitedCustTask.execute(result).get(2, TimeUnit.MINUTES);
	        } catch(InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
	        this.progressDialog.dismiss();
		}
	}
	
	/** Descarga los clientes no visitados */
	private class GetNonVisitedCustTask extends AsyncTask<String, Void, String>{
	
         public ProgressDialog progressDialog;
         @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog =  ProgressDialog.show(MapActivity.this,getResources().getString(R.string.processing),getResources().getString(R.string.wait_please));
	     }
	
	    @Override
	    protected String doInBackground(String... url) {
			String data = "";
			try{
		    	data = downloadUrl(url[0]);
			}catch(Exception e) {}
			return data;
		}
	
	    @Override
		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        ParserNonVisitedCustTask parserNonVisitedCustTask = new ParserNonVisitedCustTask();
	        try {
		        parserNonVisitedCustTask.execute(result).get(2, TimeUnit.MINUTES);
	        } catch(InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
	        this.progressDialog.dismiss();
		}
	}
	
	/**
	 * Rebuilds the visited table and stores only the server entries whose vcC id is in clientes;
	 * the rebuild happens even when parsing failed, which leaves the table empty. lng, lat, vcV
	 * and vcC must be numeric, or the parse calls throw.
	 */
	private class ParserVisitedCustTask extends AsyncTask<String, Integer, ArrayList<HashMap<String,String>> >{

	    @Override
	    protected ArrayList<HashMap<String, String>> doInBackground(String... jsonData) {
			ArrayList<HashMap<String,String>> result = null;
	        try{
	        	VisitedCustJSONParser parser = new VisitedCustJSONParser();
		        result = parser.parse(new JSONObject(jsonData[0]));
				} catch (Exception e) {
					result = new ArrayList<HashMap<String,String>>();
				}
			return result;
	    }

	    @Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> result) {
			Cliente vc;
			HashMap<String,String> custDetail;
			
	    	DBCommands dbManager = new DBCommands(getApplicationContext());
	    	dbManager.rebuilVisitedCustList();
	    	for(int i=0; i<result.size(); i++) {
	    		custDetail = result.get(i);
	    		vc = new Cliente();
	    		vc.longitud = Double.parseDouble(custDetail.get("lng"));
	    		vc.latitud = Double.parseDouble(custDetail.get("lat"));
	    		vc.route = custDetail.get("vcR");
	    		vc.visited = Integer.parseInt(custDetail.get("vcV"));
	    		vc.id = Long.parseLong(custDetail.get("vcC"));
	    		if(IsClientByID(vc.id))
	    			ClientVisited(vc);
	    	}
	    }
	}

	/**
	 * Rebuilds the non-visited table, from server entries when they are judged valid and from the
	 * local client list otherwise.
	 */
	private class ParserNonVisitedCustTask extends AsyncTask<String, Integer, ArrayList<HashMap<String,String>> >{

	    @Override
	    protected ArrayList<HashMap<String, String>> doInBackground(String... jsonData) {
			ArrayList<HashMap<String,String>> result = null;
	        try{
	        	NonVisitedCustJSONParser parser = new NonVisitedCustJSONParser();
		        result = parser.parse(new JSONObject(jsonData[0]));
				} catch (Exception e) {
					result = new ArrayList<HashMap<String,String>>();
				}
			return result;
	    }

	    @Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> result) {
			Cliente vc;
			HashMap<String,String> custDetail;
			HashMap<String,String> custTest;
			double testLat=0.0;
			double testLon=0.0;
			boolean bValidData=false;
			
	    	DBCommands dbManager = new DBCommands(getApplicationContext());
	    	dbManager.rebuildNonVisitedCustList();
	    	// Two or more entries are accepted as they are; a single entry only when both its
	    	// coordinates are non-zero. No entries, or one at 0,0, leads to the fallback below.
	    	if(result.size() > 1) {
	    		bValidData=true;
	    	}
	    	else if(result.size() == 1) {
	    		// un solo elemento en 0,0 no se considera valido
	    		custTest = result.get(0);
	    		testLat = Double.parseDouble(custTest.get("lat"));
	    		testLon = Double.parseDouble(custTest.get("lng"));
	    		if((testLat != 0.0) && (testLon != 0.0))
	    			bValidData=true;
	    	}
	    	if(bValidData) {
		    	for(int i=0; i<result.size(); i++) {
		    		custDetail = result.get(i);
		    		vc = new Cliente();
		    		vc.longitud = Double.parseDouble(custDetail.get("lng"));
		    		vc.latitud = Double.parseDouble(custDetail.get("lat"));
		    		vc.route = custDetail.get("vcR");
		    		vc.nombre = custDetail.get("vcC");
		    		// Server entries carry a name in vcC but no id, so ids become 1-based list
		    		// positions; entries whose name is already in the visited table are skipped.
		    		vc.id = i+1;
		    		if(!IsClientVisitedByName(vc.nombre)) // si cliente NO visitado
		    			ClientNonVisited(vc);
		    	}
	    	}
	    	else { // sin datos validos: se usa la lista local de clientes
	    		// Fallback: every client in clientes is stored as non-visited with its own id, so
	    		// it is empty when the success dialog has not reloaded clientes yet.
	    		for(int i=0; i<clientes.size(); i++) {
		    		vc = new Cliente();
		    		vc.longitud = clientes.get(i).longitud;
		    		vc.latitud = clientes.get(i).latitud;
		    		vc.route = clientes.get(i).route;
		    		vc.nombre = clientes.get(i).nombre;
		    		vc.id = clientes.get(i).id;
	    			ClientNonVisited(vc);    			
	    		}
	    	}
	    }
	}

	/** Descarga las marcas (flags) */
	private class GetFlagsTask extends AsyncTask<String, Void, String>{
	
         public ProgressDialog progressDialog;
         @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog =  ProgressDialog.show(MapActivity.this,getResources().getString(R.string.processing),getResources().getString(R.string.wait_please));
	     }
	
	    @Override
	    protected String doInBackground(String... url) {
			String data = "";
			try{
		    	data = downloadUrl(url[0]);
			}catch(Exception e) {}
			return data;
		}
	
	    @Override
		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        ParserFlagsTask parserFlagsTask = new ParserFlagsTask();
	        try {
		        parserFlagsTask.execute(result).get(2, TimeUnit.MINUTES);
	        } catch(InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
	        this.progressDialog.dismiss();
		}
	}
	
	/**
	 * Rebuilds the flag table with only the entries whose fgC id is not a known client, then
	 * redraws every layer.
	 */
	private class ParserFlagsTask extends AsyncTask<String, Integer, ArrayList<HashMap<String,String>> >{

	    @Override
	    protected ArrayList<HashMap<String, String>> doInBackground(String... jsonData) {
			ArrayList<HashMap<String,String>> result = null;
	        try{
	        	FlagsJSONParser parser = new FlagsJSONParser();
		        result = parser.parse(new JSONObject(jsonData[0]));
				} catch (Exception e) {
					result = new ArrayList<HashMap<String,String>>();
				}
			return result;
	    }

	    @Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> result) {
			Cliente vc;
			HashMap<String,String> custDetail;
			
	    	DBCommands dbManager = new DBCommands(getApplicationContext());
	    	dbManager.rebuildFlagsList();
	    	for(int i=0; i<result.size(); i++) {
	    		custDetail = result.get(i);
	    		vc = new Cliente();
	    		vc.longitud = Double.parseDouble(custDetail.get("lng"));
	    		vc.latitud = Double.parseDouble(custDetail.get("lat"));
	    		vc.rfc = custDetail.get("vfgEXF1");
	    		vc.id = Long.parseLong(custDetail.get("fgC"));
		    	if(!IsClientByID(vc.id) ) // si cliente no en la lista
		    		StoreNewFlag(vc);
	    	}
	    	showLayers(true);
	    }
	}
	
	/**
	 * Starts the logout transmission in the background and finishes the activity afterwards;
	 * onReceiveCommBroadcast ends the process when a DATA_TRANSMITTED_STATE broadcast arrives.
	 */
	private class SaveShutdownTask extends AsyncTask<String, Void, String>{
	
	    public ProgressDialog progressDialog;

	    @Override
		protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog = ProgressDialog.show(MapActivity.this,getResources().getString(R.string.processing),getResources().getString(R.string.wait_please));
	    }

		@Override
	    protected String doInBackground(String... url) {
			String data = "";
			try {
				startCommService();
			}catch(Exception e){Log.e("GetLocationTask","doInBackground error: " + e.toString());}
			return data;
		}
	
	    @Override
		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        this.progressDialog.dismiss();
	        MapActivity.class.cast(selfReference).finish();
	    }
	}
	
	// ------------------------------------------------------------------
	// Sincroniza la ruta del dia con el servidor
	// ------------------------------------------------------------------
	private class SynchRouteTask extends AsyncTask<Void, Integer, Integer>{
	
	    public ProgressDialog progressDialog;

	    @Override
		protected void onPreExecute() {
	         super.onPreExecute();
	         this.progressDialog = ProgressDialog.show(MapActivity.this, getResources().getString(R.string.synchingRoute), getResources().getString(R.string.wait_please));
	    }

	    @Override
	    protected Integer doInBackground(Void... params) {
	    	
			int errorVal=-1;
			try {
				errorVal = sincronizeRoutes();
			} catch(Exception e) {}
			return(errorVal);
		}
	
	    @Override
		protected void onPostExecute(Integer errorVal) {
	        super.onPostExecute(errorVal);
	        this.progressDialog.dismiss();
	        String errorMsg, alertMessage;
	        // On success nothing more is downloaded until the user accepts the dialog. That click
	        // reloads clientes from the database, which the visited, non-visited and flag parsers
	        // need for their id checks, then starts the suggested-route download and, unless
	        // bManualSynch is set, the three feature downloads.
	        if(errorVal == ROUTESYNCH_SUCCESS) {
	        	alertMessage = getResources().getString(R.string.optimizationSynchSuccess);
	    		AlertDialog.Builder alert = new AlertDialog.Builder(selfReference);
	    		alert.setTitle(R.string.AlertWindowTitle);
	    		alert.setMessage(alertMessage);
	    		alert.setCancelable(false);
	    		alert.setPositiveButton(getResources().getString(R.string.btnAcept), 
        	    		new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// actualizamos la lista de clientes tras la sincronizacion
		    			DBCommands dbManager = new DBCommands(getApplicationContext());
		    			clientes = dbManager.getStoredClientList();
		    	    	try{
		    	            getSugRouteServ();
		    	            if(!bManualSynch) {
				    	        getVisitedCustServ();
				    	        getNonVisitedCustServ();
				    	        getFlagsServ();
		    	            }
		    	            // Cleared after every accepted sync, so only the sync started from the
		    	            // menu skips the feature downloads.
		    	            bManualSynch = false;
		    	    	} catch(Exception e) {
		    	    		LayerDataDwldErrorMsg();
		    	    	}
		    		}
	    		});
	    		alert.create().show();
	        } else { // e.g. Routes of Date Not Found
	        	switch(errorVal) {
		            case (WSERVICE_ERROR) : errorMsg = getResources().getString(R.string.wServiceError);
		                    break;
		            case (NOROUTE_THISDATE) : errorMsg = getResources().getString(R.string.norouteThisDate);
	        				break;
		            case (NONVALID_DATE) : errorMsg = getResources().getString(R.string.NonValidDateError);
		            		break;
		            default: errorMsg = getResources().getString(R.string.synchOtherError);
		            		break;
	        	}
	    		// self is the same instance as selfReference, used here as the dialog context.
	    		AlertDialog.Builder alert = new AlertDialog.Builder(self);
	    		alert.setTitle(R.string.ErrorWindowTitle);
	    		alert.setMessage(errorMsg);
	    		alert.setCancelable(false);
	    		alert.setPositiveButton(getResources().getString(R.string.btnAcept), 
        	    		new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.cancel();
		    		}
	    		});
	    		alert.create().show();	        	
	        }
		}
	}

}
