/*
 * Shows the stored customers as a filtered list kept sorted by distance from the latest location,
 * and sends a chosen customer either straight to a census-capture screen or first to turn-by-turn
 * navigation. Location arrives two ways: LocationManager callbacks fill the static position, and
 * "LocationAction" broadcasts fill latitude/longitude. After every returning child activity the
 * list is rebuilt from the database. A proximity test against position picks the path: a near
 * customer goes to CapturaCenso, a far one is offered navigation through the Sygic remote API,
 * whose arrival event repeats the test and may then open the census. Route reprogramming splits
 * the list, sends the pending part to a web service and writes the returned order back to the
 * database.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.tallavex.x220.position.Coordinates;
import com.tallavex.x220.position.Position;
import com.tallavex.x220.position.TrackApplication;
import com.sygic.sdk.remoteapi.Api;
import com.sygic.sdk.remoteapi.ApiCallback;
import com.sygic.sdk.remoteapi.ApiNavigation;
import com.sygic.sdk.remoteapi.ApiOptions;
import com.sygic.sdk.remoteapi.exception.GeneralException;
import com.sygic.sdk.remoteapi.exception.NavigationException;
import com.sygic.sdk.remoteapi.model.Options;
import com.sygic.sdk.remoteapi.model.WayPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Registered as the LocationListener in onCreate with zero time and distance minimums, so every
 * provider update lands in onLocationChanged; onDestroy removes that registration.
 */
public class ClientList extends Activity
                        implements LocationListener
{
	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them, so the
	 * five codes used here (2, 3, 5, 10, 100) must stay distinct.
	 */
	protected static final int CENSO_REQUEST_CODE = 3;
	protected static final int WAYPOINT_REQUEST_CODE = 2;
	public static final int CUSTLIST_REFRESHDELAY_INMSEC = 2500;
	public static final int CLIENTSEARCH_REQUEST = 5;
	public static final String VISIT_OUTOFPROX = "VISIT_OUTOFPROX";
	public static final double ROUTE_DIST_THREASHOLD = 40.0f;
	public static final int SELECT_CLIFILTER_REQUEST_CODE = 100;
	/**
	 * Result codes of reprogramRoute: 0 when the service call returns and 2 when it throws.
	 * RouteReprogTask turns any other value, such as the -1 left when reprogramRoute itself
	 * throws, into the generic error text.
	 */
	public static final int WSERVICE_OK = 0;
	public static final int WSERVICE_ERROR = 2;
	public static final int INSEQ_CENSOREQ_CODE = 10;
	   /**
	    * Upper bound for the scaled distance computed by isClientNear; a customer is near only
	    * when that value is strictly below it.
	    */
	   protected static final double PROXIMITY_LOCK_THRESHOLD = 0.06;
	   /**
	    * Mean speed sent as a parameter of the route reprogramming request.
	    */
	   protected static final double REPROG_SERV_MEANSPEED = 25.0f;
	   /**
	    * Client ID returned by CapturaCenso on RESULT_OK; punctureVisitedClient treats that client
	    * as already handled.
	    */
	   public String strRandClieVisitedID = "";
	   /**
	    * Returned to the caller as the "bNewVisitGenerated" extra when Back is pressed.
	    */
	   public boolean bNewVisitGenerated = false;
	private LocationManager locationManager = null;
	private BroadcastReceiver broadcastReceiverPosition;
	/**
	 * Rows shown in the list, rebuilt from the database by setAndPopulateClientList and reordered
	 * in place by distance; list clicks index into it.
	 */
	private ArrayList<VisitPoint> itinerary;
	private VisitPointListAdapter itineraryAdapter;
	private ListView itineraryList;
	private ClientList self;
	/**
	 * Latest fix from onLocationChanged, static and so shared by all instances. It is null until
	 * the first fix and again after the provider is disabled, which blocks proximity checks,
	 * searches and polls.
	 */
	private static Position position = null;
	/**
	 * Coordinates from the starting intent or the last position broadcast, used only for distance
	 * sorting; the proximity test reads position instead.
	 */
	private double latitude, longitude;
	private boolean hasValidPosition;
	/**
	 * Static switch flipped by toggleReorderDialog; while false, position broadcasts reset
	 * distances to zero instead of re-sorting.
	 */
	private static boolean bEnabledReordering = true;
	private SharedPreferences preferences;
	/**
	 * Customer that the next poll or navigation acts on, set by a list click or a search result;
	 * static, and read by the navigation event callback.
	 */
	private static VisitPoint selectedItem;
	/**
	 * Visit-order counters advanced by a successful in-sequence census result; static, so they
	 * outlive a single instance of this activity within the process.
	 */
	private static int nCurrCustomerVO = 1;
	private static int nPrevCustomerVO = 0;
	protected boolean bInSequenceRequest = false;
	/**
	 * Slave-mode flag read from preferences; when set, a far customer skips the navigation offer
	 * and gets the out-of-proximity message instead.
	 */
	public static boolean rememberSlave = false;
	public static boolean bClientOutOfProx = false;
	/**
	 * Output buffer that ConvertDecimalToBinary appends to; callers must reset it to empty before
	 * each conversion.
	 */
	public static String strDecToBinRes = "";
	/**
	 * Filter entries passed to ClientFilterSelectorList, one per CliFilterTypes string, rebuilt
	 * from the saved bit mask.
	 */
	ArrayList<Layer> layers;
	/**
	 * Indices into toReprogItinerary, in the order the reprogramming service returned;
	 * storeAndReorderClientList reads it, so it only holds data after reprogramRoute has
	 * succeeded.
	 */
	int [] nArrReprogIndex;
	/**
	 * leftCustItinerary and toReprogItinerary are the two complementary halves of itinerary built
	 * by punctureVisitedClient: handled and special rows in the first, rows sent for reordering in
	 * the second.
	 */
	ArrayList<VisitPoint> leftCustItinerary;
	ArrayList<VisitPoint> toReprogItinerary;
	   public final int MAX_NAVINIT_RETRIES = 2;
	   /**
	    * Maximum wait passed to each remote navigation call.
	    */
	   public final int NAV_MAXTIME = 10000;

	   
	   /**
	    * Callback given to Api.init; its methods run when the navigation service connects or
	    * disconnects, or when it reports an event.
	    */
	   public ApiCallback mApiCallback = new ApiCallback()
		    {
		        @Override
		        public void onServiceConnected()
		        {	
		        	try
		        	{

		                // Registering first lets onEvent receive navigation events; a
		                // RemoteException here skips the option setup below.
		                Api.getInstance().registerCallback();

		        	 	try {
							// Waits up to NAV_MAXTIME for the navigation application. Options are
							// changed only once it reports running; a timeout or error is only
							// logged.
							if (Api.isApplicationRunning(NAV_MAXTIME) == true)
							{

								Options   navOp;
								// Turns on truck attributes with fixed length, width, height and
								// total weight in the navigation options.
								navOp = new Options();
								navOp.bUseTruckAtt = 1;
								navOp.nTruckLenght = 10000;
								navOp.nTruckWidth  = 3000;
								navOp.nTruckHeight = 4000;
								navOp.nTruckWeightTotal = 5000;

								try {

									ApiOptions.changeApplicationOptions(navOp, NAV_MAXTIME);

								} catch (GeneralException ex) {
									ex.printStackTrace();
								}

							}


		        	 	    	}
			 	    	catch (GeneralException e) {
								e.printStackTrace();
							}
		        	}
		        	
		        	catch (RemoteException e)
		        	{
		            e.printStackTrace();
		        	}
		        }

		        @Override
		        public void onServiceDisconnected()
		        {
		            try
		            {
		                // Undoes the registerCallback made on connect.
		                Api.getInstance().unregisterCallback();
		            }
		            catch (RemoteException e)
		            {
		                e.printStackTrace();
		            }
		        }
		        
		        @Override
		        public void onEvent(int i, String s)
		        {
		            // Only three event codes are handled; any other code is ignored.
		            switch(i)
		            {
		                case 1101:
		                {
		                    // Event 1101 only shows the cancellation text.
		                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.navigationCanceled), Toast.LENGTH_LONG).show();
		                    break;
		                }
		                // Hides the navigation app and stops guidance, then repeats the proximity
		                // test for selectedItem at the current fix. The census opens only if the
		                // customer is now near.
		                case 1103:
		                {
		                	
		                	try {
								Api.getInstance().bringApplicationToBackground();
							} catch (RemoteException e) {
								e.printStackTrace();
							}

							try {
								ApiNavigation.stopNavigation(NAV_MAXTIME);
							} catch (GeneralException ex) {
								ex.printStackTrace();
							}

		                	if (null != selectedItem)
		                	{							
		                		// Uses the static position, so with no fix the customer counts as
		                		// far.
		                		boolean bNear = isClientNear(selectedItem.position);
		                	
		                		if (bNear)
		                		{
									// bOutOfProx is false because proximity was just confirmed, so
									// startPoll goes on to the census screen.
									startPoll(selectedItem, false, true);

		                		}
		                		else
		                		{
		                			Toast.makeText(getApplicationContext(), getResources().getString(R.string.outOfProxApproachClie), Toast.LENGTH_LONG).show();
		                		}		                		                			
		                	}
		                	
		                	else
		                	{
		                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.unvalidCustomer), Toast.LENGTH_LONG).show();
		                	}
		                	
		                	// Shown on every pass through this event, whatever the proximity
		                	// outcome.
		                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.turnByTurnNavigationOK), Toast.LENGTH_LONG).show();
		                    
		                    break;
		                }
		                // Same teardown as the previous case, without the proximity check.
		                case 1153:
		                {
		                	try {
								Api.getInstance().bringApplicationToBackground();
							} catch (RemoteException e) {
								e.printStackTrace();
							}

							try {
								ApiNavigation.stopNavigation(NAV_MAXTIME);
							} catch (GeneralException ex) {
								ex.printStackTrace();
							}
		                    Toast.makeText(getApplicationContext(), "CUSTOM MENU SELECTED", Toast.LENGTH_LONG).show();
		                    break;
		                }
		            }
		        }
		    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setAndPopulateClientList looks up the list view.
		setContentView(R.layout.client_listview);

		self = this;
		TrackApplication app = new TrackApplication(self);
		preferences = PreferenceManager.getDefaultSharedPreferences(self);
		
		setAndPopulateClientList();

		// Slave mode only changes the title here; ValidateAndStartPoll rereads the flag on each
		// selection.
		rememberSlave = preferences.getBoolean("rememberSlave", false);
		if(rememberSlave) {
			setTitle(self.getResources().getString(R.string.slaveMode));
		}
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {				
				Intent intent = new Intent();
				// Hands the visit flag back to the caller, then closes this screen.
				intent.putExtra("bNewVisitGenerated", bNewVisitGenerated);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});	

		Button btnMenu = (Button) findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openOptionsMenu();
			}
		});


		locationManager = (LocationManager) self.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Picks the best provider for fine accuracy; disabled providers are included because
		// enabledOnly is false.
		String bestGPSProvider = locationManager.getBestProvider(criteria, false);
		// Zero minimum time and distance deliver every update.
		locationManager.requestLocationUpdates(bestGPSProvider, 0, 0, this);
		Location lastLocation = locationManager.getLastKnownLocation(bestGPSProvider);
		// Seeds position from the cached fix; a null last location is only logged.
		onLocationChanged(lastLocation);

		// Broadcasts sent to this receiver refresh distances and ordering; onDestroy unregisters
		// it.
		broadcastReceiverPosition = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				onReceivePositionBroadcast(context, intent);
			}
		};

		// Register GPS receiver
		self.registerReceiver(
			broadcastReceiverPosition,
            new IntentFilter( "LocationAction" )
		);

		// Retrieve location from starting intent
		Intent intent = getIntent();
		// Missing extras default to -1 for both coordinates.
		if (null != intent) {
			latitude = intent.getDoubleExtra("latitude", -1);
			longitude = intent.getDoubleExtra("longitude", -1);
			intent.getParcelableExtra("coordinates");
			hasValidPosition = true;
		}

		if (hasValidPosition) {
			// Sorts the initial list once by distance from the starting coordinates.
			calculateDistance(latitude, longitude);
			orderClientArrayByDistance();
		}

		// Inicializar navegador
        InitNavSystem();

	}

	public void InitNavSystem() {

		// Binds to the navigation service named here. The connection completes asynchronously
		// through mApiCallback.
		Api.init(getApplicationContext(), "com.sygic.drive", "com.sygic.drive.SygicService", mApiCallback);

		Api.getInstance().connect();
		
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the three registrations made in onCreate: location updates, the broadcast
		// receiver and the navigation service.
		locationManager.removeUpdates(this);
		unregisterReceiver(broadcastReceiverPosition);
		Api.getInstance().disconnect();
	}

	/**
	 * Informational dialog whose single button only closes it.
	 */
	public void NavigationInitErrorMsg() {

		AlertDialog.Builder alert = new AlertDialog.Builder(ClientList.this);

		alert.setTitle(R.string.AlertMsg);
		alert.setMessage(getResources().getString(R.string.navNotRunningMsg));
		alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();

		
	}
	
	/**
	 * Rebuilds itinerary from the database using the saved filter mask and attaches a new adapter,
	 * so any distance ordering is lost until the next sort.
	 */
	public void setAndPopulateClientList() {
		preferences = PreferenceManager.getDefaultSharedPreferences(self);
		itinerary = new ArrayList<VisitPoint>();

		// Clear list
		if (false == itinerary.isEmpty()) {
			itinerary.clear();
		}

		try {
			// The default mask 0x000F (15) keeps every row; see EvaluateVisitTWSelection. If
			// loading throws, the list stays empty and the error is logged.
			int nCliFilterSelection = preferences.getInt("nCliFilterSelection", 0x000F);
			itinerary = getVisitedCustomers(nCliFilterSelection); 
		} catch (Exception e) {
			Log.e("ClientList", "setAndPopulateClientList() - Error: " + e.getMessage());
		}

		itineraryAdapter = new VisitPointListAdapter(self, itinerary);

		itineraryList = (ListView) findViewById(R.id.visitPointList);
		itineraryList.setAdapter(itineraryAdapter);
		itineraryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
								int nPosition, long id) {				
				
				// nPosition indexes the current order of itinerary, which position broadcasts may
				// have re-sorted since the list was built.
				selectedItem = null;
				selectedItem = itinerary.get(nPosition);


				ValidateAndStartPoll();
			}
		});
	}




/**
 * Shown when the chosen client ID is "0" or "9999999"; no poll starts.
 */
public void UnenaSellToOriginDestMsg() {


	  AlertDialog.Builder alert = new AlertDialog.Builder(self);
		
		alert.setTitle(R.string.AlertMsg);
		alert.setMessage(getResources().getString(R.string.unenaSellToOriginDestMsg));
		alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	
}	
	
/**
 * Shown when startPoll is asked to poll a customer outside the proximity threshold.
 */
public void CustOutOfProxMsg() {


	  AlertDialog.Builder alert = new AlertDialog.Builder(self);
		alert.setTitle(R.string.AlertMsg);
		alert.setMessage(getResources().getString(R.string.customerOutOfProx));
		alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	
}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menuLayout = R.menu.clientlist_menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(menuLayout, menu);

		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each item opens a dialog, a toast or a child activity; goToNext only shows a
		// disabled-function notice.
		switch (item.getItemId()) {
		case R.id.toggleReorder:
			toggleReorderDialog();
			break;
		case R.id.navSystem:
			showNavSystem();
			break;
		case R.id.goToNext:
			AlertDialog.Builder alert = new AlertDialog.Builder(self);
			alert.setTitle(R.string.AlertWindowTitle);
			alert.setMessage(getResources().getString(R.string.functionUnenabled));
			alert.setCancelable(false);
			alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			AlertDialog aD = alert.create();
			aD.show();
			break;
		case R.id.cliSearch:
				searchClient();				
			break;
		case R.id.cliFilterType:	
			launchClientFilterType();
			break;				
		}		

		// Always reports the item as not consumed, even when it was handled.
		return false;
	}
	
	/**
	 * Rebuilds the visible flags from the saved mask before launching the selector, which returns
	 * a new mask under SELECT_CLIFILTER_REQUEST_CODE.
	 */
	public void launchClientFilterType() {
		
	  	rebuildCliFilterLayers();
	  	
    	  Intent i = new Intent(getApplicationContext(),ClientFilterSelectorList.class);
          i.putExtra("CliFilterList", layers);
          startActivityForResult(i, SELECT_CLIFILTER_REQUEST_CODE);	
		
	}	
	
	/**
	 * Turns the saved mask into one Layer per filter name, visible when its bit is set. Example:
	 * mask 5 gives "101", padded to "0101". Entry 0 reads the last character ("1", visible) and
	 * entry 1 the one before ("0", hidden), so entry i follows bit i.
	 */
	private void rebuildCliFilterLayers() {
		
		  int nCliFilterSelection = preferences.getInt("nCliFilterSelection", 0x000F);

	        // Must be cleared because ConvertDecimalToBinary appends.
	        strDecToBinRes = "";  
	        ConvertDecimalToBinary(nCliFilterSelection);    
	        
	        String strAux = "";
	        int nLenBinStr = strDecToBinRes.length();
	        
	        // Left-pads with zeros to at least four digits, so the reads from the end below stay
	        // in range for four names.
	        if(nLenBinStr < 4)
	        {
	          for(int i = nLenBinStr; i < 4; i++)
	    	  {
	    		 strAux += "0";
	    	  }
	        }

	        strAux += strDecToBinRes;	        
	      
			// Reuses the existing list when there is one, emptying it first, so repeated launches
			// do not pile up entries.
			if (null == layers)
				layers = new ArrayList<Layer>();
			else
			{				
				if (false == layers.isEmpty())
				{
					layers.clear();
				}
			}
			
			String [] values = getResources().getStringArray(R.array.CliFilterTypes);
			int nustrLen = strAux.length();
			if(nustrLen > 0)
	          {

			for(int i = 0; i < values.length; i++)
				{
					Layer layer = new Layer();												
					layer.setName(values[i]);								

					if (strAux.charAt(nustrLen - i - 1) == (char)'1')
					{
						layer.setVisible(true);
					}
					else
					{
						layer.setVisible(false);
					}
															   						    
					layers.add(layer);					
				}
	          }
		
	}	
	
	/**
	 * Appends the binary digits of n to strDecToBinRes, most significant first, because the
	 * recursion on n >> 1 finishes before the low bit is appended. Example: 6 recurses to 3 and
	 * then 1, appending "1", then 3 % 2 gives "1", then 6 % 2 gives "0", so the result is "110".
	 */
	private void ConvertDecimalToBinary(int n)
	   {
	      if (n <= 1)
	      {
	    	  strDecToBinRes += String.valueOf(n);
	      }
	      else
	      {
	         int bit = n % 2;
	         ConvertDecimalToBinary(n >>1 );
	         strDecToBinRes += String.valueOf(bit);
	      }
	   }
	
	/**
	 * Confirmation dialog whose message depends on the current state; Yes inverts
	 * bEnabledReordering and No leaves it unchanged.
	 */
	private void toggleReorderDialog() {
		String strToggleReorderingMsg = "";
		
		if (false == bEnabledReordering) {
			strToggleReorderingMsg = getResources().getString(R.string.msgEnaReordering);
		} else {
			strToggleReorderingMsg = getResources().getString(R.string.msgUnenaReordering);
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(self);
		alert.setTitle(R.string.AlertWindowTitle);
		alert.setMessage(strToggleReorderingMsg);
		alert.setCancelable(false);
		alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (false == bEnabledReordering) {
					bEnabledReordering = true;
				} else {
					bEnabledReordering = false;
				}
				
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});

		AlertDialog aD = alert.create();
		aD.show();

	}

	/**
	 * Direct access to navigation is refused with a toast; navigation starts only through a
	 * customer selection.
	 */
	private void showNavSystem() {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.directNavSystAccessUnena), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Offered when a customer is far and slave mode is off. Yes starts navigation to selectedItem.
	 * No goes through callTurnBTurnNAV(0, true), which reaches startPoll flagged as out of
	 * proximity and so ends in a refusal message.
	 */
	private void launchNextNavSystem() {
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.AlertMsg);
		builder.setMessage(R.string.qstnUseNavSystem)
			   .setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		    		if (null != selectedItem)
		    		{
		                  callTurnBTurnNAV(1, true);
		                  dialog.cancel();
		    		}
		    		else
		    		{
		            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.unvalidCustomer), Toast.LENGTH_LONG).show();
		                dialog.cancel();
		    		}
		        	   
		           }
		       })
		       .setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   //launch Capture Census
		        	   if (null != selectedItem)
		        	   {		        		   
		        		   callTurnBTurnNAV(0, true);
		        	   }
		        	   else
		        	   {
		            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.unvalidCustomer), Toast.LENGTH_LONG).show();
		                   dialog.cancel();
		        	   }
		        	   
		        	     
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		
		
	}
	
	/**
	 * Mode 1 starts navigation to selectedItem and needs it non-null, which both callers check.
	 * Any other mode hands selectedItem to startPoll with the given proximity flag.
	 */
	private void callTurnBTurnNAV(int nActualCallNS, boolean bOutOfProx)
	{

		if (nActualCallNS == 1)
		{			
			try {
				Api.getInstance().show(false);


				int flags = 1;
				String strAddress;
				int x, y;
				strAddress = selectedItem.address;

				// Coordinates go to WayPoint as integers, scaled by 100000 and truncated; for
				// example latitude 19.5 becomes 1950000.
				x = (int)(selectedItem.position.longitude * 100000);
				y = (int)(selectedItem.position.latitude * 100000);

				WayPoint S_WPwp = new WayPoint(strAddress, x, y);
				boolean searchAddress = true;
				int maxTime = 10000;
				// Failures of the remote calls are only logged; the user sees no message.
				ApiNavigation.startNavigation(S_WPwp, flags, searchAddress, maxTime);

			} catch (NavigationException e) {
				e.printStackTrace();

			}
			catch (RemoteException e) {
				e.printStackTrace();

			}

		}
		else if (null != selectedItem)
		{

				startPoll(selectedItem, bOutOfProx, false);
		}
		else
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.unvalidCustomer), Toast.LENGTH_LONG).show();
		}		
		
	}
		

	/**
	 * Returns a copy of the first unvisited row whose order equals the argument, or null when none
	 * matches. The parameter hides the static field of the same name. The copy carries address,
	 * cedi, client ID and name, date, distance, order, position and secuence; no other fields are
	 * copied.
	 */
	VisitPoint GetNextVisit(int nCurrCustomerVO)
	{
		VisitPoint vRetVal = null;
		Iterator<VisitPoint> itr = itinerary.iterator();
		
		boolean bFound = false;
		while(itr.hasNext() && false == bFound)
		{
			VisitPoint vst = itr.next();
			if ( (vst.order == nCurrCustomerVO) && (vst.visited == 0) )
			{
				vRetVal = new VisitPoint();
				
				vRetVal.address = vst.address;      
		      	vRetVal.cedi = vst.cedi;
		      	vRetVal.clientID = vst.clientID; 
		      	vRetVal.clientName = vst.clientName;
		      	vRetVal.date = vst.date;  
		      	vRetVal.distance = vst.distance;
		      	vRetVal.order =  vst.order;
		      	LatLng ptn = new LatLng(vst.position.latitude, vst.position.longitude);
		      	vRetVal.position = ptn;
		      	vRetVal.secuence = vst.secuence;
		      	
	      
		      	bFound = true;
			}		
		}
		
		return vRetVal;

	}
	
	/**
	 * Opens the search only with a non-null fix whose latitude and longitude are both non-zero;
	 * each failure shows its own toast.
	 */
	private void searchClient(){
		//Check if there is a valid location to start with the search
		boolean shouldLaunchSearch = false;
		if (null != position) {
			if (position.Coords.Latitude != 0.0f && position.Coords.Longitude != 0.0f) {
				shouldLaunchSearch = true;
			}

			else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.UnvalidCoordinates), Toast.LENGTH_LONG).show();
				shouldLaunchSearch = false;
			}
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.UnvalidCoordinates2), Toast.LENGTH_LONG).show();
			shouldLaunchSearch = false;
		}
		
		if(shouldLaunchSearch){
			launchSearchDialog();
		}		
	}
	
	/**
	 * Yes opens the system location settings; No just closes the dialog.
	 */
	private void buildAlertMessageNoLocMng() {
		
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.AlertMsg);
	    builder.setMessage(R.string.LocUnEnaLaunchConfig)
	          .setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
	                 public void onClick(final DialogInterface dialog, final int id) {
	              	   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                 }
	          })
	          .setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
	                 public void onClick(final DialogInterface dialog, final int id) {
	                      dialog.cancel();
	                 }
	          });
	    final AlertDialog alert = builder.create();
	    alert.show();
		
	}	

	/**
	 * Scales the latitude and longitude differences by 110.56 and 84.8, takes the Euclidean length
	 * and compares it with PROXIMITY_LOCK_THRESHOLD. Example: a latitude gap of 0.0005 with no
	 * longitude gap gives 0.0553, below 0.06, so near; a gap of 0.0006 gives 0.0663, so far.
	 * Without a fix it returns false.
	 */
	public boolean isClientNear(LatLng clientPos)
	{
		boolean bRetVal = false;

		
	   if ( null != position)
	      {
		   double dif1 = 110.56 * (clientPos.latitude - position.Coords.Latitude);
		   double dif2 = 84.8 * (clientPos.longitude - position.Coords.Longitude);
		   
		   double dist = Math.sqrt(dif1 * dif1 + dif2 * dif2);
		   
		   if (dist < PROXIMITY_LOCK_THRESHOLD)
		      {
			  bRetVal = true;
		      }
	      }


	   
	   return bRetVal;
	}

	/**
	 * Builds one VisitPoint per stored client with no filtering. The visited flag depends only on
	 * whether the visited-customer lookup finds the ID, overriding the stored value. A type that
	 * does not parse as an integer becomes 1, and a null client list gives an empty result.
	 */
	private ArrayList<VisitPoint> getStoredVisitPointsWithVisitedFlag() {
		ArrayList<VisitPoint> rows = new ArrayList<VisitPoint>();
		ArrayList<Cliente> clients = getStoredClientList();
		VisitPoint visit;

		DBCommands dbManager = new DBCommands(getApplicationContext());
		Cliente cliente;

		if (null != clients) {
			for (int i = 0; i < clients.size(); i++) {
				visit = new VisitPoint();

				visit.id = (int)clients.get(i).id;
				visit.key = clients.get(i).key;
				visit.cedi = clients.get(i).cedi;
				visit.date = "11-11-2014";
				visit.routeID = clients.get(i).route;
				visit.order = clients.get(i).order;
				visit.clientID = Long.toString(clients.get(i).id);
				visit.clientName = clients.get(i).nombre;
				visit.position = new LatLng(clients.get(i).latitud, clients.get(i).longitud);
				visit.address = clients.get(i).direccion;
				visit.visited = clients.get(i).visited;
				
				visit.horaLlegadaMax = clients.get(i).horaLlegadaMax;
				visit.horaLlegadaMin = clients.get(i).horaLlegadaMin;

				
				try {
					visit.type = Integer.parseInt(clients.get(i).type);
				} catch (Exception e) {
					visit.type = 1;
				}

				cliente = dbManager.getVisitedCustByID(String.valueOf(visit.id));
				
				if (null != cliente) {
					visit.visited = 1;
				} else {
					visit.visited = 0;
				}

				rows.add(visit);
			}

			return rows;
		} else {
			return rows;
		}
	}	
	
	/**
	 * Builds rows the same way as getStoredVisitPointsWithVisitedFlag, but keeps a row only when
	 * EvaluateVisitTWSelection accepts its visited and time-window state for the given mask.
	 */
	private ArrayList<VisitPoint> getVisitedCustomers(int nVisitedTWCondition) {
		ArrayList<VisitPoint> rows = new ArrayList<VisitPoint>();
		ArrayList<Cliente> clients = getStoredClientList();
		VisitPoint visit;
		boolean bHasTW = false;
		boolean bStoreVisit = false;
		boolean bVisited = false;
		
		
		DBCommands dbManager = new DBCommands(getApplicationContext());
		Cliente cliente;

		if (null != clients) {
			for (int i = 0; i < clients.size(); i++) {
				// Every row starts out as having a time window.
				bHasTW = true;
				visit = new VisitPoint();

				visit.id = (int)clients.get(i).id;
				visit.key = clients.get(i).key;
				visit.cedi = clients.get(i).cedi;
				visit.date = "11-11-2014";
				visit.routeID = clients.get(i).route;
				visit.order = clients.get(i).order;
				visit.clientID = Long.toString(clients.get(i).id);
				visit.clientName = clients.get(i).nombre;
				visit.position = new LatLng(clients.get(i).latitud, clients.get(i).longitud);
				visit.address = clients.get(i).direccion;
				visit.visited = clients.get(i).visited;

				visit.horaLlegadaMax = clients.get(i).horaLlegadaMax;
				visit.horaLlegadaMin = clients.get(i).horaLlegadaMin;
				
				// no time window when both limits are zero
				if ((visit.horaLlegadaMax.equals("00:00:00")) &&
					(visit.horaLlegadaMin.equals("00:00:00")))
				{
					bHasTW = false;
				}
				
				try {
					visit.type = Integer.parseInt(clients.get(i).type);
				} catch (Exception e) {
					visit.type = 1;
				}

				// A row counts as visited exactly when this lookup finds it, whatever the stored
				// visited value was.
				cliente = dbManager.getVisitedCustByID(String.valueOf(visit.id));
				bVisited = false;
				
				if (null != cliente) {
					visit.visited = 1;
					bVisited = true;
				} else {
					visit.visited = 0;
				}
				
				bStoreVisit = EvaluateVisitTWSelection(bVisited, bHasTW, nVisitedTWCondition);
				
				if (true == bStoreVisit)
				{
					
					rows.add(visit);
					
				}
			}

			return rows;
		} else {
			return rows;
		}
	}
	
		/**
		 * Reads nVisitedTWCondition as a four-bit mask over the four row states: 1 visited without
		 * window, 2 unvisited without window, 4 visited with window, 8 unvisited with window. Each
		 * case accepts exactly the states whose bits are set; for example 6 = 2 + 4 accepts
		 * unvisited rows without a window and visited rows with one. Values 0 or above 15 match no
		 * case, so every row is rejected.
		 */
		protected boolean EvaluateVisitTWSelection(boolean bVisited, boolean bHasTW, int nVisitedTWCondition) 
		{
			boolean bRetVal = false;
			
			switch(nVisitedTWCondition)
			{
				case 1:
					if ((true == bVisited) &&
						(false == bHasTW))
					{
						bRetVal = true;									
					}						
					break;
				case 2:						
					if ( !((true == bVisited) || (true == bHasTW)) )
					{
						bRetVal = true;						
					}
					break;
					case 3:	
						if ( (false == bHasTW) )
						{
							bRetVal = true;						
						}
						break;
					case 4:							
						if ( (true == bVisited) && (true == bHasTW) )
						{
							bRetVal = true;						
						}
						break;
					case 5:							
						if ( (true == bVisited)  )
						{
							bRetVal = true;						
						}						
						break;
					case 6:						
						if ( ((true == bVisited) && (true == bHasTW)) ||
							 ( (false == bVisited) && (false == bHasTW)) )
						{
							bRetVal = true;						
						}							
						break;
						case 7:						
							// Reduces to "not unvisited with window", so states 1 + 2 + 4.
							if ( !((false == bVisited) && ((true == bVisited) || (true == bHasTW))) )
							{
								bRetVal = true;						
							}							
							break;
			
						case 8:						
							if ( (false == bVisited) && (true == bHasTW) )
							{
								bRetVal = true;						
							}												
							break;
						case 9:						
							if ( (((true == bVisited) && !(true == bHasTW)) ||
								  ((false == bVisited) && (true == bHasTW))  ))
							{
								bRetVal = true;						
							}							
							break;
				case 10:
					if (false == bVisited)
					{
						bRetVal = true;						
					}	
					break;
					case 11:
						// Reduces to "not visited with window", so states 1 + 2 + 8.
						if ( !((true == bVisited) && ((false == bVisited) || (true == bHasTW))) )
						{
							bRetVal = true;						
						}							
						break;
					case 12:
						 if (true == bHasTW)
						{
							 bRetVal = true;						
						}	
					break;
					case 13:
						// Reduces to "not unvisited without window", so states 1 + 4 + 8.
						if ( !((false == bHasTW) && ((false == bVisited) || (true == bHasTW))) )
						{
							bRetVal = true;						
						}	
						break;
						case 14:
							// Reduces to "not visited without window", so states 2 + 4 + 8.
							if ( !((false == bHasTW) && ((true == bVisited) || (true == bHasTW))) )
							{
								bRetVal = true;						
							}	
						break;
					
					case 15:
						bRetVal = true;	
						break;
			}

			return bRetVal;
		}
		
	

	/**
	 * Handles each child result. After the switch the list is rebuilt from the database whatever
	 * the request code, so filter changes and new visits show and the distance order resets.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);



		String message;

		
		switch (requestCode) {
		case CENSO_REQUEST_CODE:
			
			if(resultCode == RESULT_OK)
			{
				// The returned ID is kept for reprogramRoute, which treats this client as handled.
				strRandClieVisitedID = data.getStringExtra("STR_INPUT_PARAM");
			}
			else if(resultCode == RESULT_CANCELED)
			{
					message = self.getResources().getString(R.string.visitCancel);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

			}	
			
			
	
			break;
			
			case CLIENTSEARCH_REQUEST:
				if (resultCode == RESULT_OK) 
				{
					
					// Builds a partial VisitPoint from the search result: only ID, name, position
					// and arrival limits are set, while address and order stay unset.
					Bundle extras = data.getExtras();
					String strClientId = extras.getString("clientId");
					String strClientName = extras.getString("clientName");
					double dLatitude = extras.getDouble("latitude");
					double dLongitude = extras.getDouble("longitude");
					
					String strHoraLlegadaMax = extras.getString("horaLlegadaMax");
					String strHoraLlegadaMin = extras.getString("horaLlegadaMin");
					
					
					
					VisitPoint vp = new VisitPoint();
					LatLng pos = new LatLng(dLatitude, dLongitude);
							
					vp.clientID = strClientId;
					vp.clientName = strClientName;
					vp.position = pos;
					
					vp.horaLlegadaMax = strHoraLlegadaMax;
					vp.horaLlegadaMin = strHoraLlegadaMin;
					
					
					selectedItem = null;
					selectedItem = vp;

					ValidateAndStartPoll();
					
				} else if (resultCode == RESULT_CANCELED) {
					message = self.getResources().getString(R.string.ClientNotFound);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				
				break;

		case INSEQ_CENSOREQ_CODE:
			
			// Stores the counters before advancing them, so preferences hold the pre-increment
			// values. Example: with current 1 and previous 0, 1 and 0 are stored, then in memory
			// previous becomes 1 and current 2.
			SharedPreferences.Editor editPreferences = preferences.edit();
			
			if(resultCode == RESULT_OK)
			{				
				editPreferences.putInt("nCurrCustomerVO", nCurrCustomerVO);
				editPreferences.putInt("nPrevCustomerVO", nPrevCustomerVO);

				editPreferences.commit();
				nPrevCustomerVO = nCurrCustomerVO;
				nCurrCustomerVO++;

				message = self.getResources().getString(R.string.visitSuccessful);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();		
				
			}
			else if(resultCode == RESULT_CANCELED)
			{
				message = self.getResources().getString(R.string.visitCancel);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

			}			

			
			break;	
			
			case SELECT_CLIFILTER_REQUEST_CODE:

					
					if (resultCode == RESULT_OK) {
						Bundle filterExtras = data.getExtras();
						String strCliFilterSelection = filterExtras.getString("strCliFilterSelection");    		
						// The selector returns the mask as a string; a non-numeric value throws
						// NumberFormatException here.
						int nCliFilterSelection = Integer.valueOf(strCliFilterSelection); 
						
						preferences.edit().putInt("nCliFilterSelection", nCliFilterSelection).commit();
					}

					
					break;
					
							

		default:		
		}

		setAndPopulateClientList();
	}

	/**
	 * Runs on RouteReprogTask's background thread and needs a non-null position. Splits itinerary
	 * into handled and pending rows, sends the pending rows with origin and mean speed to the
	 * reprogramming service, and stores the returned index order in nArrReprogIndex. Returns 0 on
	 * success and 2 if the request throws.
	 */
	protected int reprogramRoute() {

		String apacheServiceHost = self.getResources().getString(R.string.default_service_host);
		String apacheServicePort = Integer.toString(self.getResources().getInteger(R.integer.reprog_service_port));
		String strUname = preferences.getString("usercode", "");
		String strPwd = preferences.getString("password", "");
		String strMid = preferences.getString("mid", "");
		String strPid = preferences.getString("cediID", "");
		String strRid = preferences.getString("routeID", "");
		String serviceRequestString = self.getResources().getString(R.string.def_reprog_serv);
		double orgx, orgy, meanspeed;
		int nRetVal = -1;


		// The origin is the current fix, with longitude as x and latitude as y.
		orgx = position.Coords.Longitude;
		orgy = position.Coords.Latitude;
		meanspeed = REPROG_SERV_MEANSPEED;

		// The method name is wrapped in %22, the URL encoding of a double quote.
		String serviceURL = "http://"+ apacheServiceHost + ":" + apacheServicePort + serviceRequestString +
							"%22" + self.getResources().getString(R.string.reprog_method_name) + "%22";

		leftCustItinerary = punctureVisitedClient(strRandClieVisitedID, itinerary, 1);
		toReprogItinerary = punctureVisitedClient(strRandClieVisitedID, itinerary, 0);

		
		try {

			nArrReprogIndex = RestClient.getJSONwithExtraParams(serviceURL, strUname, strPwd, 
																strMid, strPid , strRid,
																orgx, orgy, meanspeed, 
																toReprogItinerary);

			nRetVal = 0;

		}
		catch (Exception E) {

			nRetVal = 2;

		}

		return nRetVal;

	}

/**
 * Splits the itinerary by one test: a row is handled when its ID equals strRandClieVisitedID, it
 * is visited, or its ID is "0" or "9999999". Mode 0 returns the rows that are not handled, any
 * other mode the handled ones, both in source order; with visited at 0 or 1, each row lands in
 * exactly one of the two lists.
 */
public ArrayList<VisitPoint> punctureVisitedClient(String strRandClieVisitedID, ArrayList<VisitPoint> srcItinerary, int nMode) {

	//nMode: 0 = unvisited retrieval / otherwise = leftClients storage
	ArrayList<VisitPoint> myArr = new ArrayList<VisitPoint>();
	int nArrLen = itinerary.size();
	
		
	for (int i = 0; i < nArrLen; i++) {	
		
		VisitPoint vp = new VisitPoint();
		
		// Rows are added by reference, so both result lists share the same VisitPoint objects as
		// itinerary.
		vp = srcItinerary.get(i);		
		if (0 == nMode)
		{
			if ( ( (!strRandClieVisitedID.equals(vp.clientID)) && (0 == vp.visited) ) &&
				 (!vp.clientID.equals("0")) && (!vp.clientID.equals("9999999")) ) {

				myArr.add(vp);

			}
		}
		else
		{
			if ( strRandClieVisitedID.equals(vp.clientID) || (1 == vp.visited) ||
				 vp.clientID.equals("0") || vp.clientID.equals("9999999")) {

				myArr.add(vp);

			}			
		}


	}



	return myArr;

}

/**
 * Writes the new visit order to the database: the client at toReprogItinerary[nArrReprogIndex[i]]
 * gets order i + 1. Handled rows come next: "9999999" gets one past the last reprogrammed order,
 * "0" stays unchanged, and every other handled row gets 777. Example: indices [2, 0, 1] give rows
 * 2, 0 and 1 the orders 1, 2 and 3, and "9999999" order 4. Call it only after a successful
 * reprogramRoute.
 */
public void storeAndReorderClientList() {

	String strClientID;
	int vorder;
	DBCommands dbManager = new DBCommands(getApplicationContext());
	VisitPoint vpAux;

	int nArrLen = nArrReprogIndex.length;

	for (int i = 0; i < nArrLen; i++) {

		vpAux = new VisitPoint();
		int nIndex = nArrReprogIndex[i];
		strClientID = toReprogItinerary.get(nIndex).clientID;

		dbManager.updateClientVisitOrder(i + 1, strClientID);

	}
	
	int nLeftArr = leftCustItinerary.size();

	for (int i = 0; i < nLeftArr; i++) {

		vpAux = new VisitPoint();

		vpAux = leftCustItinerary.get(i);
		strClientID = vpAux.clientID;

		if (strClientID.equals("9999999"))
		{
			vorder = nArrLen + 1;
		}
		else
		{
			vorder = 777;
		}

		if (!strClientID.equals("0"))
		{
			dbManager.updateClientVisitOrder(vorder, strClientID);
		}

	}

}


	/**
	 * Returns an empty list when the database read throws, so callers see no clients instead of an
	 * exception.
	 */
	private ArrayList<Cliente> getStoredClientList() {
		ArrayList<Cliente> clientes;

		try {
			DBCommands dbManager = new DBCommands(getApplicationContext());
			clientes = dbManager.getStoredClientList();
		} catch (Exception ex) {
			Log.e("ListaDeClientes", "getStoredClientList() - Error: " + ex.getMessage());
			clientes = new ArrayList<Cliente>();
		}

		return clientes;
	}

	/**
	 * Needs selectedItem to be set. With a valid fix, client "0" is refused. A far customer gets
	 * the navigation offer unless slave mode is on; every other case goes to callTurnBTurnNAV(0,
	 * ...), where a far customer in slave mode ends in the out-of-proximity message.
	 */
	public void ValidateAndStartPoll () {


		boolean bOutOfProx = false;
		
    	if ( null != position ) {
			if (position.Coords.Latitude != 0.0f && position.Coords.Longitude != 0.0f) {
				
				if (selectedItem.clientID.equals("0"))
				{
					UnenaSellToOriginDestMsg();
				}
				else
				{


					// Reread on every selection rather than relying on the value loaded in
					// onCreate.
					rememberSlave = preferences.getBoolean("rememberSlave", false);

					bOutOfProx = true;
					if (true == isClientNear(selectedItem.position))
					{
						bOutOfProx = false;
					}

					if (rememberSlave == false && bOutOfProx)
					{					
						launchNextNavSystem();
					}
					else
					{
						callTurnBTurnNAV(0, bOutOfProx);
					}
				}			

			}
			else
			{
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.UnvalidCoordinates), Toast.LENGTH_LONG).show();					
			}				
		}
		else
		{
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.UnvalidCoordinates2), Toast.LENGTH_LONG).show();			
		}		
		
	}
	
	/**
	 * Refuses client "9999999" and any customer flagged out of proximity. Otherwise opens
	 * CapturaCenso with the client's ID and name, the device's current coordinates, and whether
	 * the client has a time window.
	 */
	public void startPoll (VisitPoint vp, boolean bOutOfProx, boolean bNavSystUsed) {
		boolean bHasTW = true;
		// retrieve and evaluate time window

		
		String strInputParam = vp.clientID;
		
		if ( !(strInputParam.equals("9999999")) )
		{		
			if (false == bOutOfProx)
			{
				if ((vp.horaLlegadaMax.equals("00:00:00")) &&
					(vp.horaLlegadaMin.equals("00:00:00")))
				{
					bHasTW = false;
				}

						
				Intent capturaCenso = new Intent(getApplicationContext(), CapturaCenso.class);
				
				// Clears the photo state held in WaypointsActivity's static fields before a new
				// census starts.
				WaypointsActivity.imageBitmap = null;
				WaypointsActivity.imgFile = null;
				WaypointsActivity.photoFlag = false;
				
				capturaCenso.putExtra("STR_INPUT_PARAM", strInputParam);
				capturaCenso.putExtra("clientID", vp.clientID);
				capturaCenso.putExtra("clientName", vp.clientName);
				
				// Sends the device's position, not the client's stored coordinates; callers reach
				// this point only after checking that position is set.
				capturaCenso.putExtra("clientLat", position.Coords.Latitude);
				capturaCenso.putExtra("clientLng", position.Coords.Longitude);
				
				capturaCenso.putExtra("bHasTW", bHasTW);
				capturaCenso.putExtra("bOutOfProx", bOutOfProx);
				
				// The result comes back under CENSO_REQUEST_CODE and sets strRandClieVisitedID.
				startActivityForResult(capturaCenso, CENSO_REQUEST_CODE);
				}
			else
			{
				CustOutOfProxMsg();
			}
		}
		else
		{
			UnenaSellToOriginDestMsg();
		}
		

	}

	@Override
	public void onLocationChanged(Location location) {
		// Also called directly from onCreate with the last known location, which may be null.
		if (location == null) {
			Log.i("WaypointsActivity", "onLocationChanged: Location is null");
		} else {
			// Log point
			Log.i("WaypointsActivity",
					"onLocationChanged: Updating position (Lat: " + location.getLatitude() + " Lon: "
							+ location.getLongitude() + ")");

			// Builds a complete new Position and then replaces the static field in one assignment.
			Position pos = new Position();
			Coordinates coordinates = new Coordinates();
			pos.setTimestamp(new Date(location.getTime()));

			coordinates.Accuracy = location.getAccuracy();
			coordinates.Heading = location.getBearing();
			coordinates.Altitude = location.getAltitude();
			coordinates.AltitudeAccuracy = location.getAccuracy();
			coordinates.Latitude = location.getLatitude();
			coordinates.Longitude = location.getLongitude();
			coordinates.Speed = location.getSpeed();

			pos.setCoords(coordinates);
			position = pos;

		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		String message = self.getResources().getString(R.string.GPSEnabled);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Dropping the fix makes proximity checks fail and blocks search and polls until a new
		// location arrives; the dialog offers the location settings.
		position = null;
		buildAlertMessageNoLocMng();
	}
	
	/**
	 * Handles "LocationAction" broadcasts; missing extras give -1 coordinates and an invalid
	 * position.
	 */
	private void onReceivePositionBroadcast(Context context, Intent intent) {
		latitude = intent.getDoubleExtra("latitude", -1);
		longitude = intent.getDoubleExtra("longitude", -1);
		hasValidPosition = intent.getBooleanExtra("hasValidPosition", false);
		
		// Re-sorts only with a valid position, a non-empty list and reordering enabled; otherwise
		// every row's distance is reset to 0 and the current order kept.
		if (hasValidPosition && false == itinerary.isEmpty() && true == bEnabledReordering) {
			intent.getParcelableExtra("coordinates");
			
			calculateDistance(latitude, longitude);
			orderClientArrayByDistance();
		} else {
			for (int i = 0; i < itinerary.size(); i++) {
				VisitPoint tmp = itinerary.get(i);
				tmp.distance = 0.0f;
				itinerary.set(i, tmp);
			}
		}
		
		// The adapter is notified only once the list has been built.
		if (itineraryList != null && itineraryAdapter != null) {
			itineraryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Multiplies the planar distance in degrees by 4 * 10e6 / 360, about 111,111 per degree.
	 * Example: a customer 0.001 degrees north of the point gets 0.001 * 40,000,000 / 360 ≈ 111.1.
	 */
	private void calculateDistance(double latitude, double longitude) {
		VisitPoint tmp;
		double distance = 0.0f;
		
		for (int i = 0; i < itinerary.size(); i++) {
			tmp = itinerary.get(i);
			distance = Math.sqrt(Math.pow(tmp.position.latitude - latitude, 2) + Math.pow(tmp.position.longitude - longitude, 2));
			distance = (distance * 4 * 10e6) / 360;
			tmp.distance = distance;
			itinerary.set(i, tmp);
		}
	}
	
	/**
	 * Exchange sort by ascending distance: each i is compared with every later k and swapped when
	 * larger, which takes O(n²) comparisons. Example: [5, 2, 9] swaps at i=0, k=1 to give [2, 5,
	 * 9], and nothing else moves.
	 */
	private void orderClientArrayByDistance() {
		for (int i = 0; i < (itinerary.size() - 1); i++) {
			for (int k = (i + 1); k < itinerary.size(); k++) {
				if (itinerary.get(i).distance > itinerary.get(k).distance) {
					VisitPoint temp = itinerary.get(i);
					itinerary.set(i, itinerary.get(k));
					itinerary.set(k, temp);
				}
			}
		}
	}
	
	/**
	 * Passes the whole itinerary to ClientSearch, whose result comes back under
	 * CLIENTSEARCH_REQUEST; an empty list shows an error dialog instead.
	 */
	public void launchSearchDialog(){	
		int nClientNum = 0;
		
		try{
			nClientNum = itinerary.size();
		}catch(Exception E){
		}
				
			if(nClientNum > 0){
				Intent sndSearchIntent = new Intent(this, ClientSearch.class);
				sndSearchIntent.putExtra("ARRAY_ITINERARY", itinerary);
				startActivityForResult(sndSearchIntent, CLIENTSEARCH_REQUEST);
			}
			else{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.ErrorWindowTitle);
				alert.setMessage(getResources().getString(R.string.errClientListEmpty));
				alert.setCancelable(false);
				alert.setPositiveButton(getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});


				AlertDialog aD = alert.create();
				aD.show();
			}
	}	

    /**
     * Runs reprogramRoute off the UI thread behind a progress dialog; on success the result
     * dialog's button writes the new order and rebuilds the list.
     */
    private class RouteReprogTask extends AsyncTask<Void, Integer, Integer> {

    public ProgressDialog progressDialog = null;
    
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            progressDialog = ProgressDialog.show(self, self.getResources().getString(R.string.reprogrammingRoute), self.getResources().getString(R.string.wait_please));
        }
        
        @Override
        protected Integer doInBackground(Void... params) {
        // Stays -1 if reprogramRoute throws, which selects the generic error message.
        int errorVal = -1;
            
            try {
                errorVal = reprogramRoute();
            }
            catch (Exception e) {
            }
            
            
            return errorVal;
            
        }

        @Override
        protected void onPostExecute(final Integer errorVal) {
            super.onPostExecute(errorVal);
            // Dismissed before any result dialog is shown.
            progressDialog.dismiss();

if (0 == errorVal) {

	String alertMessage = self.getResources().getString(R.string.routeReprogSuccess);

	// Show success message
    AlertDialog.Builder alert = new AlertDialog.Builder(self);
    alert.setTitle(R.string.AlertWindowTitle);
    alert.setMessage(alertMessage);
    alert.setCancelable(false);
    alert.setPositiveButton(self.getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
	 // The order must be written before repopulating, because setAndPopulateClientList reads it
	 // back from the database.
	 storeAndReorderClientList();
	 setAndPopulateClientList();
        }
    });

    AlertDialog aD = alert.create();
    aD.show();

} else {

                String errorMsg = "";

                // WSERVICE_ERROR has its own text; -1 and any other unknown value fall to the
                // generic message.
                switch (errorVal) {

                    case WSERVICE_OK:
                        errorMsg = self.getResources().getString(R.string.wServiceOk);

                    break;
                    case WSERVICE_ERROR:
                        errorMsg = self.getResources().getString(R.string.wServiceError);
                        
                    break;
                    default:
                        errorMsg = self.getResources().getString(R.string.synchOtherError);

                }

                // Show error message
                AlertDialog.Builder alert = new AlertDialog.Builder(self);
                alert.setTitle(R.string.ErrorWindowTitle);
                alert.setMessage(errorMsg);
                alert.setCancelable(false);
                alert.setPositiveButton(self.getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                AlertDialog aD = alert.create();
                aD.show();
            }
        }
    }

}
