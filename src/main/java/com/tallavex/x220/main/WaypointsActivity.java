/*
 * Captures a single waypoint. The screen listens for location fixes, can take a camera photo and
 * save it as a JPEG, and on save builds a FastPoint for the shared TrackRepository, stores a
 * Cliente through DBCommands, and returns the details to the calling activity. The state shared
 * between instances is held in static fields: start, photoFlag, imageBitmap, imgFile, position and
 * tracking. A save succeeds only after a location has arrived and a description has been typed.
 * tracking must already be assigned, because saveData calls add on it.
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
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.tallavex.x220.position.Coordinates;
import com.tallavex.x220.position.FastPoint;
import com.tallavex.x220.position.Position;
import com.tallavex.x220.position.TrackRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WaypointsActivity extends Activity implements LocationListener {

	private static final int REQUEST_IMAGE_CAPTURE = 1;
	/**
	 * Start time of this capture session, later written as StartSale; it is static so it survives
	 * the activity being recreated.
	 */
	private static Date start = null;
	/**
	 * True only after the camera returned a photo and savePictureFile wrote it to disk; it selects
	 * PointType 'i' over 'W' and decides whether imgFile's path is recorded. Being static, it
	 * carries over to later instances of this activity.
	 */
	public static boolean photoFlag = false;
	/**
	 * Kept static so onCreate can put the last photo back in the preview after the activity is
	 * recreated.
	 */
	public static Bitmap imageBitmap = null;
	public static File imgFile = null;
	private ImageView imgPhoto;
	private SharedPreferences preferences;
	/**
	 * Latest fix converted by onLocationChanged; it stays null until a non-null Location arrives,
	 * and saveData refuses to save while it is null.
	 */
	private static Position position = null;
	private LocationManager locationManager;

	public static TrackRepository tracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoints_activity);

		// Obtenemos las preferencias de la aplicación
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgPhoto.setImageBitmap(imageBitmap);
		imgPhoto.invalidate();

		Button btnCancelar = (Button) findViewById(R.id.btnCancelar);
		Button btnSave = (Button) findViewById(R.id.btnSave);
		Button btnCamera = (Button) findViewById(R.id.btnCamera);

		btnCancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancelCaptureDialog();
			}
		});

		btnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				saveCaptureDialog();
			}
		});

		btnCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dispatchTakePictureIntent();
			}
		});

		// A fresh launch (no saved state) or a first run starts a new session time; a recreation
		// with saved state keeps the earlier start.
		if (start == null || savedInstanceState == null) {
			Calendar c = Calendar.getInstance();
			start = c.getTime();
		}

		// Inicializamos los elementos del GPS
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Passing false lets the provider be chosen even if it is currently disabled.
		String bestGPSProvider = locationManager.getBestProvider(criteria, false);

		// Zero minimum time and distance ask for every update the provider produces.
		locationManager.requestLocationUpdates(bestGPSProvider, 0, 0, this);
		// Clear any fix left over from a previous instance, then seed from the last known
		// location; if that is null, position stays null until a real update arrives.
		position = null;
		onLocationChanged(locationManager.getLastKnownLocation(bestGPSProvider));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location callbacks once the activity is gone.
		locationManager.removeUpdates(this);
	}

	/**
	 * Visualiza la ventana de cancelación de la captura del Waypoint
	 */
	public void cancelCaptureDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.CancelWindowTitle);
		alert.setMessage(R.string.cancelWaypointCapture);
		alert.setPositiveButton(this.getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.setNegativeButton(this.getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Visualiza la ventana de salvación de la captura del Waypoint
	 */
	public void saveCaptureDialog() {

		// Saves directly; unlike cancel, no confirmation dialog is shown.
		this.saveData();

	}

	public void saveData() {

		Spinner spnWaypointType = (Spinner) findViewById(R.id.spnWaypointType);
		EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
		// Trimming makes a whitespace-only description count as empty.
		String descripcion = txtDescription.getText().toString().trim();

		// Validación del acceso al GPS
		if (position == null) {
			showErrorMessageWindow(this.getResources().getString(R.string.NO_GPS_DATA_ERROR));
		} else {
			// Validación del texto de la descripción
			if ((descripcion == null) || (descripcion.length() == 0)) {
				String msg = this.getResources().getString(R.string.DataValuesRequired);

				msg = msg + "\n" + this.getResources().getString(R.string.DescriptionRequired);
				showErrorMessageWindow(msg);
				return;
			}

			// obtenemos la fecha y la hora para la sesión de ventas
			Calendar c = Calendar.getInstance();
			Date currentTime = c.getTime();

			// Incremento del número de Waypoints
			MapActivity.WaypointCount++;

			FastPoint fastPoint = new FastPoint();
			fastPoint.setCoords(position.getCoords());
			// The name is 14 digits (seconds precision), later parsed with Long.valueOf as the
			// Cliente id, so two saves within the same second produce the same id.
			fastPoint.Sale.WPName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			fastPoint.PointType = (WaypointsActivity.photoFlag ? 'i' : 'W');

			fastPoint.Timestamp = currentTime;
			fastPoint.Sale.idcliente = (byte) MapActivity.WaypointCount;
			String waypoint_type = spnWaypointType.getSelectedItem().toString();
			fastPoint.Sale.NomNegocio = waypoint_type.toCharArray();
			fastPoint.Sale.field01 = descripcion.toCharArray();
			fastPoint.Sale.field02 = "".toCharArray();
			fastPoint.Sale.field03 = "".toCharArray();
			fastPoint.Sale.field04 = "".toCharArray();
			fastPoint.Sale.field05 = "".toCharArray();
			// When the rememberSlave preference is set, field06 carries the slaveModeToken string;
			// otherwise it is empty.
			boolean rememberSlave = preferences.getBoolean("rememberSlave", false);
			if (!rememberSlave) {
				fastPoint.Sale.field06 = "".toCharArray();
			} else {
				fastPoint.Sale.field06 = this.getResources().getString(R.string.slaveModeToken).toCharArray();
			}

			fastPoint.Sale.TotalSale = 0;
			fastPoint.Sale.StartSale = start;
			fastPoint.Sale.EndSale = currentTime;
			String imgFileName = "";
			// The image path is recorded only when a photo was stored; otherwise an empty string
			// is recorded.
			if (photoFlag) {
				imgFileName = imgFile.getAbsolutePath();
			}

			fastPoint.Sale.WPImageFileName = imgFileName;

			// Almacenamos el waypoint en el repositorio de seguimiento
			tracking.add(fastPoint);

			// A second record of the same point, persisted to the database with the description in
			// rfc and the spinner text as type.
			Cliente vc = new Cliente();
			vc.id = Long.valueOf(fastPoint.Sale.WPName);
			vc.rfc = descripcion;
			vc.latitud = fastPoint.Coords.Latitude;
			vc.longitud = fastPoint.Coords.Longitude;
			vc.type = waypoint_type;

			this.StoreNewFlag(vc);

			// The caller receives the position, photo flag, image path, type and description
			// through these extras.
			Intent intent = new Intent();
			intent.putExtra("latitud", fastPoint.Coords.Latitude);
			intent.putExtra("longitud", fastPoint.Coords.Longitude);
			intent.putExtra("hasPhoto", WaypointsActivity.photoFlag);
			intent.putExtra("imgFilePath", imgFileName);
			intent.putExtra("wpType", waypoint_type);
			intent.putExtra("wpDescription", descripcion);

			setResult(Activity.RESULT_OK, intent);

			this.finish();

		}
	}

	/**
	 * Almacena la información de un marcador
	 * 
	 * @param vc
	 *            {@link Cliente} objeto con la información del marcador
	 */
	private void StoreNewFlag(Cliente vc) {
		// A new DBCommands is built for each save, bound to the application context rather than to
		// this activity.
		DBCommands dbManager = new DBCommands(getApplicationContext());
		dbManager.StoreFlags(vc);
	}

	@Override
	public void onBackPressed() {
		// Back is routed through the cancel confirmation; super is not called, so the activity
		// closes only if the user confirms.
		this.cancelCaptureDialog();
		return;
	}

	@Override
	public void onLocationChanged(Location location) {
		// getLastKnownLocation may return null, which is why null is handled here and leaves
		// position unchanged.
		if (location == null) {
			Log.i("WaypointsActivity", "onLocationChanged: Location is null");
		} else {
			Log.i("WaypointsActivity", "onLocationChanged: Updating position (Lat: " + location.getLatitude() + " Lon: " + location.getLongitude() + ")");
			Position pos = new Position();
			Coordinates coordinates = new Coordinates();
			pos.setTimestamp(new Date(location.getTime()));
			coordinates.Accuracy = location.getAccuracy();
			coordinates.Heading = location.getBearing();
			coordinates.Altitude = location.getAltitude();
			// AltitudeAccuracy is filled with the horizontal accuracy value, because this code
			// reads no separate vertical figure.
			coordinates.AltitudeAccuracy = location.getAccuracy(); // Experimental
			coordinates.Latitude = location.getLatitude();
			coordinates.Longitude = location.getLongitude();
			coordinates.Speed = location.getSpeed();
			pos.setCoords(coordinates);

			position = pos;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Verificamos que se pueda realizar la captura de una imagen
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		} else {
			showErrorMessageWindow(this.getResources().getString(R.string.NO_CAMERA_SERVICE_FOUND));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMAGE_CAPTURE) {
			// A cancelled or failed capture clears photoFlag; on success it is set again below
			// from the result of writing the file.
			photoFlag = (resultCode == RESULT_OK);
			// La imagen capturada viaja en el atributo Bitmap dentro de los
			// extras de la actividad entregada como 3er argumento
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// Without an output URI, the camera app returns a small thumbnail Bitmap under the
				// "data" extra.
				imageBitmap = (Bitmap) extras.get("data");
				imgPhoto.setImageBitmap(imageBitmap);
				photoFlag = this.savePictureFile(imageBitmap);
				if (!photoFlag) {
					showErrorMessageWindow(this.getResources().getString(R.string.NO_PICTURE_DATA_STORED));
				}
			}
		}
	}

	/**
	 * Función generadora del nombre del archivo de una imagen
	 * 
	 * @return {@link File} referencia al archivo generado para la imagen
	 * @throws IOException
	 *             : Error de I/O
	 */
	private File createImageFile() throws IOException {
		// createTempFile appends its own random digits to this prefix, so two calls in the same
		// second still get distinct files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		String storageDir = Environment.getExternalStorageDirectory().getPath() + "/SCTX10-Pictures";
		File picDirectory = new File(storageDir);
		if (!picDirectory.exists()) {
			picDirectory.mkdirs();
		}
		File image = File.createTempFile(imageFileName, ".jpg", picDirectory);
		return image;
	}

	/**
	 * Función que almacena el contenido de un {@link Bitmap} en un objeto de
	 * archivo
	 * 
	 * @param image
	 *            {@link Bitmap}
	 * @return true si la imagen se almacenó correctamente
	 */
	private boolean savePictureFile(Bitmap image) {
		// Both exception branches set errorFlag and add their message to the log text.
		boolean errorFlag = false;
		String errorMessage = "savePictureFile(Bitmap image) - ";
		try {
			imgFile = this.createImageFile();
			FileOutputStream fos = new FileOutputStream(imgFile);
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				// The stream is closed in finally, so a failure inside compress or flush still
				// releases the file.
				fos.close();
			}
		} catch (IOException e) {
			errorFlag = true;
			errorMessage += "IOException: " + e.getMessage();
		} catch (Exception e) {
			errorMessage += "Exception: " + e.getMessage();
			errorFlag = true;
		}
		// On failure imgFile is reset so no half-written path is recorded by saveData.
		if (errorFlag) {
			imgFile = null;
			Log.e("WaypointsActivity", errorMessage);
		}

		return (!errorFlag);
	}

	private void showErrorMessageWindow(String errorMessage) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.ErrorWindowTitle);
		alert.setMessage(errorMessage);
		// The dialog cannot be dismissed by back or an outside tap; only its button closes it.
		alert.setCancelable(false);
		alert.setPositiveButton(this.getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.create().show();
	}

}
