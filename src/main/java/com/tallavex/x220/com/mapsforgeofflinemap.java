package com.tallavex.x220.com;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Toast;

import com.tallavex.x220.main.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Wraps one mapsforge MapView shown as the whole content of the given Activity. Call
 * setupOfflineMap, then InitializationOfflineMap, before any draw, clear or recenter method; until
 * then mapView or tileRendererLayer is null.
 */
public class mapsforgeofflinemap {
	private Activity actOfflineMap;
    private MapView mapView;
    private TileCache tileCache;
	private LatLong defMapPosition;
	/**
	 * Static, so constructing another instance changes the map file name for every instance.
	 */
	private static String MAPFILE;
	private TileRendererLayer tileRendererLayer;
	private MapDataStore mapDataStore;

	
public mapsforgeofflinemap(Activity inOfflineMap, String strMapName, double dLat, double dLng){
	this.actOfflineMap = inOfflineMap;
	MAPFILE = strMapName;
	defMapPosition = new LatLong(dLat, dLng);
}	
	
private File getMapFile() {
   // The name is resolved against the external storage root, not an app folder.
   File file = new File(Environment.getExternalStorageDirectory(), this.MAPFILE);
   return file;
}

public void stopOfflineMap(){
    // Needs InitializationOfflineMap first, or tileRendererLayer is null here.
    mapView.getLayerManager().getLayers().remove(tileRendererLayer);
	tileRendererLayer.onDestroy();
}

public void destroyOfflineMap(){
    // Nothing here recreates the cache or view, so setupOfflineMap and InitializationOfflineMap
    // must run again before further use.
    tileCache.destroy();
    mapView.getModel().mapViewPosition.destroy();
    mapView.destroy();
    AndroidResourceBitmap.clearResourceBitmaps();
}

public void setupOfflineMap(){
	// Must come before the MapView is built and before any use of AndroidGraphicFactory.INSTANCE
	// in the draw methods.
	AndroidGraphicFactory.createInstance(this.actOfflineMap.getApplication());
	
    
	//Inicializar vista de mapamapsforge
    this.mapView = new MapView(actOfflineMap); 
    
    // Replaces whatever layout the Activity had with the map view.
    this.actOfflineMap.setContentView(this.mapView);
    this.mapView.setClickable(true);
    this.mapView.getMapScaleBar().setVisible(true);
    this.mapView.setBuiltInZoomControls(true);
    // These limits are set on the zoom controls only; no limits are set on mapViewPosition here.
    this.mapView.getMapZoomControls().setZoomLevelMin((byte)10);
    this.mapView.getMapZoomControls().setZoomLevelMax((byte)20);
    this.tileCache = AndroidUtil.createTileCache(this.actOfflineMap, "mapcache",
    this.mapView.getModel().displayModel.getTileSize()
	, 1f, this.mapView.getModel().frameBufferModel.getOverdrawFactor());
}

//Despues realizar los siguientes pasos:
//1.- Borrar Todo para cada vista, es decir, vaciamos la lista de primitivas/capas gráficas
//    y volvemos a agregar la capa del mapa.
//2.- Dibujar cada una de las capas/primitivas.

public void clearOfflineMap(){
    //Vaciar Primitivas, mientras se crea, se lee o se borra/modifica el mapa.
    this.mapView.getLayerManager().getLayers().clear();
    // Only the map layer comes back, so markers and polylines are gone; re-adding it first keeps
    // it under overlays drawn afterwards.
    this.mapView.getLayerManager().getLayers().add(tileRendererLayer);
}

public void InitializationOfflineMap(){
	// Uses mapView and tileCache, so setupOfflineMap must have run.
	this.mapView.getModel().mapViewPosition.setCenter(defMapPosition);
    this.mapView.getModel().mapViewPosition.setZoomLevel((byte) 14); //ZOOM INICIAL FIJO
   
    //Creando Surface Mapsforge dibujar tarea
    this.mapDataStore = new MapFile(getMapFile());

    this.tileRendererLayer = new TileRendererLayer(this.tileCache, this.mapDataStore,
    this.mapView.getModel().mapViewPosition, false, true, AndroidGraphicFactory.INSTANCE);
    this.tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
    
    // Added before any overlay, so markers and polylines added later draw on top of the tiles.
    this.mapView.getLayerManager().getLayers().add(this.tileRendererLayer);
    
}

public void RecenterOfflineMap(int nZoom, double dLat, double dLng){
 LatLong defMapRecenter = new LatLong(dLat, dLng); 
 this.mapView.getModel().mapViewPosition.setCenter(defMapRecenter);
 // The cast keeps only the low 8 bits: nZoom 300 becomes zoom 44.
 this.mapView.getModel().mapViewPosition.setZoomLevel((byte)nZoom);
}

public void drawPolylineTest(int nColor){
    //2.- Polyline Primitive ----- ------ ------ ------ ------ ------ ------ -------//
    //Primero creamos el objetoVector (Polyline), pero faltan la lista de coordenadas que lo seguiran.
    //Necesitamos un objeto Paint de AndroidGraficFactory, que tendra algunas características del trazo.
    Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
    // 0 gives blue; every other value gives green.
    if (nColor==0)
    {paint.setColor(Color.BLUE);} else {paint.setColor(Color.GREEN);}
    paint.setStrokeWidth(1.5f);
    paint.setStyle(Style.STROKE);
    final Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
    // This is the polyline's own point list, so adding to it sets the line's points.
    final List<LatLong> coordinateList = polyline.getLatLongs();
    
    //como ejemplo se crea una cadena coordenadas datos
    double[][] Coordenadas = {
     {19.382874,-99.255526},
     {19.382398,-99.257007},
     {19.38004,-99.257039},
     {19.380647,-99.255827},
     {19.382064,-99.255119},
    };
    coordinateList.add(new LatLong(Coordenadas[0][0], Coordenadas[0][1])); 
    coordinateList.add(new LatLong(Coordenadas[1][0], Coordenadas[1][1]));
    coordinateList.add(new LatLong(Coordenadas[2][0], Coordenadas[2][1]));
    coordinateList.add(new LatLong(Coordenadas[3][0], Coordenadas[3][1]));
    coordinateList.add(new LatLong(Coordenadas[4][0], Coordenadas[4][1]));
    
    //Este Add a la lista de layers es lo que dibujara la Primitiva con sus caracteristicas
    this.mapView.getLayerManager().getLayers().add(polyline);

}

 
public void drawPolylineList(int nColor, ArrayList<double[]> lstLocations){
    //2.- Polyline Primitive ----- ------ ------ ------ ------ ------ ------ -------//
    //Primero creamos el objetoVector (Polyline), pero faltan la lista de coordenadas que lo seguiran.
    //Necesitamos un objeto Paint de AndroidGraficFactory, que tendra algunas características del trazo.
    Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
   	if (nColor==0)
   		{paint.setColor(Color.BLUE);} else {paint.setColor(Color.GREEN);}
    	paint.setStrokeWidth(3);
    	paint.setStyle(Style.STROKE);
    	
    final Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
    final List<LatLong> coordinateList = polyline.getLatLongs();
    
    //cada elemento de la lista es {latitud, longitud}
    for (double dLocArr[] : lstLocations){
        coordinateList.add(new LatLong(dLocArr[0], dLocArr[1]));
    }
    
    //Este Add a la lista de layers es lo que dibujara la Primitiva con sus caracteristicas
    this.mapView.getLayerManager().getLayers().add(polyline);

}


public void drawLayerTest () //Draw three test markers
{
    //Adicionando primitivas, despues se definiran las propiedades de las primitivas
    //en AndroidGraphicsFactory, icono directo del drawable directamente, 
    //no se requiere cargarlo al objeto bitmap.
    Bitmap bmpPurpleMarker= AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.purpleflag));
    
    Runnable raction = new Runnable(){
		 public void run(){  
		 Toast.makeText(actOfflineMap,  "RunnableInfoMarker...", Toast.LENGTH_LONG).show();
		 };            
	};
        
    // Zero offsets centre the bitmap on the point, and the InfoMarker hit test measures from that
    // same centre.
    InfoMarker im1 = new InfoMarker (new LatLong(19.381801,-99.256395), bmpPurpleMarker, 0, 0);
    im1.setOnTapAction(raction);
    this.mapView.getLayerManager().getLayers().add(im1);  
    
    InfoMarker im2 = new InfoMarker (new LatLong(19.382236000, -99.255719000), bmpPurpleMarker, 0, 0);
    im2.setOnTapAction(raction);
    this.mapView.getLayerManager().getLayers().add(im2);  

    InfoMarker im3 = new InfoMarker (new LatLong(19.381295000, -99.256674000), bmpPurpleMarker, 0, 0);
    im3.setOnTapAction(raction);
    this.mapView.getLayerManager().getLayers().add(im3);  

}

public void addMarker (int nColor, double dLat, double dLng, final String strDispText)
{
    
	Bitmap bmpMarker; 
	// Codes 0 to 6 pick a drawable; any other code falls back to purpleflag, same as 1.
	switch(nColor) { 
		case 0:
			bmpMarker = AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.redflag));
			break;
		case 1:
			bmpMarker = AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.purpleflag));
			break;
		case 2:
			bmpMarker = AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.blueflag));
			break;
		case 3:
			bmpMarker = AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.pinamarillo));
			break;
		case 4:
			bmpMarker = AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.pinverde));
			break;
		case 5:
			bmpMarker = AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.pinrojo));
			break;
		case 6:
			bmpMarker = AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.pinazul));
			break;
		default:
			bmpMarker = AndroidGraphicFactory.convertToBitmap(actOfflineMap.getResources().getDrawable(R.drawable.purpleflag));
			break;
		
	}

    // strDispText is final so this Runnable can capture it; each marker shows its own text.
    Runnable raction = new Runnable(){
		 public void run(){  
		 Toast.makeText(actOfflineMap,  strDispText, Toast.LENGTH_LONG).show();
		 };            
	};
        
    InfoMarker im = new InfoMarker (new LatLong(dLat,dLng), bmpMarker, 0, 0);
    im.setOnTapAction(raction);
    this.mapView.getLayerManager().getLayers().add(im);  
    
	
}

//RENDER RefreshView=
//Despues de crear las primitivas con las características requeridas para dibujar Markers Tracks o PolyLines,
//en este caso addMarker / drawPolylineList & drawLayerTest,
//se redibujan todas las capas del LayerManager.
public void renderRefreshOfflineMap()
{
  this.mapView.getLayerManager().redrawLayers();	
}

}
