/*
 * Uploads queued GPS track points, waypoints and waypoint images from the shared TrackRepository
 * to the host and port in the static console fields, over a plain TCP socket. onHandleIntent
 * records the token and the logout flag, checks connectivity and calls commProtocol. commProtocol
 * builds one frame: an 11-byte 'U' block with the machine key, 67 zero bytes, then the
 * length-prefixed, padded and XOR-checksummed payload from serializeUncompressedDataBlock. It
 * writes the frame in 8192-byte segments and polls up to 30 seconds for a one-byte status. 'R'
 * marks the points gathered in sent_tracking as sent; other outcomes retry after 30 seconds, at
 * most MAX_NUM_RETRIES times. The token, sent_tracking and the timer-set TIMEOUT_FLAG are the
 * state these steps share.
 */
package com.tallavex.x220.main;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tallavex.x220.com.DeltaPoint;
import com.tallavex.x220.com.FastConfigurationRecord;
import com.tallavex.x220.com.FastSessionFileHeader;
import com.tallavex.x220.com.FastSessionTrackpoint;
import com.tallavex.x220.com.FastSessionWP;
import com.tallavex.x220.com.FastSessionWPImage;
import com.tallavex.x220.com.Serializer;
import com.tallavex.x220.position.FastPoint;
import com.tallavex.x220.position.Position;
import com.tallavex.x220.position.TrackRepository;
import com.tallavex.x220.position.WayPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;

public class CommService extends IntentService {
	File _file;
	/**
	 * Set again for each intent from the commLogout extra; it is true only when that extra is
	 * exactly the string "true".
	 */
	protected boolean bIsFinalTx = false;

	/**
	 * With the check-then-increment in commProtocol, one run makes at most 6 attempts: the first
	 * one and 5 retries. After that the remaining points stay queued for a later intent.
	 */
	public static final int MAX_NUM_RETRIES = 5;
	/**
	 * Static, so it is shared by every instance, and commProtocol resets it to 0 at the start of
	 * each run.
	 */
	public static int nNumRetries = 0;
	public static final int DATA_TRANSMITTED_STATE = 10;
	private static final String _DEFAULTDATE = "070812";
	static final int _MAX_RET_LEN = 1024;
	static final int _MAX_MKey_LEN = 10;
	static final int _MAX_ENCUESTA_LEN = 512;
	static final int _MAX_FHArray_LEN = 15;
	static final int _MAX_FSTPArray_LEN = 22;
	static final int _MAX_TP_PLArray_LEN = 1024;
	static final int _MAX_TP_HPLArray_LEN = 512;
	static final int _MAX_FSWPArray_LEN = 20;
	static final int _MAX_FSCSArray_LEN = 44;
	static final int _MAX_FSCSArrayAux_LEN = 44;
	/**
	 * getImageIntoByteyArray drops any JPEG encoding longer than this, so such an image goes out
	 * with a block size of 0.
	 */
	static final int _MAX_IMG_SIZE = 63533;
	static final int _MAX_PADARR_LEN = 2;
	static final int _MAX_AUXLEN = 4;
	static final int _MAX_CHCKSM_LEN = 4;
	/**
	 * Capacity of the outStream buffer in commProtocol. The 11-byte unified block, the 67 zero
	 * bytes and the data block must all fit inside it.
	 */
	static final int _MAX_SIZE_OUTSTREAM = 64000;
	/**
	 * commProtocol writes the frame in chunks of at most this many bytes, flushing after each
	 * chunk.
	 */
	static final int _MAX_SIZE_OUTSTREAM_SEGMENT = 8192;
	static final int _MAX_RET_IMG_LEN = 63587;
	/**
	 * The serializing loops test this before they append each point, so the last point added can
	 * push the payload past it. One 22-byte trackpoint added at 5110 bytes gives 5132.
	 */
	static final int MAX_PAYLOAD_ARRAY_SIZE = 5120;
	static final int _MAX_SIZE_IMGFRAME = 63568;
	/**
	 * Snapshot of the points that are not yet sent, taken from the repository at the start of each
	 * serialization.
	 */
	private List<FastPoint> _tracking;
	/**
	 * Points put into the frame currently being built. They are marked as sent only after the
	 * server replies 'R'.
	 */
	private ArrayList<FastPoint> sent_tracking;
	/**
	 * Static and read without a null check, so it has to be assigned before an intent is handled.
	 */
	public static TrackRepository tracking;
	private SharedPreferences preferences;

	Handler handler = new Handler();

	/**
	 * Target of the socket opened in commProtocol. Both fields are static, so every instance
	 * shares one endpoint.
	 */
	protected static String console_host;
	protected static int console_port;

	Position objClss = new Position();

	boolean bRegistered = false;
	private byte[] datablock;
	boolean bSendSale = false;
	/**
	 * Written by the Timer thread in runTimeOutWatch and read by the polling loop in commProtocol.
	 * volatile makes the write visible to the loop.
	 */
	volatile boolean TIMEOUT_FLAG;
	private static final String FilenameLog = "FastMobile.log";
	private static final String FilenameLogHHC = "FastMobileHHC.log";
	boolean bLogOn = false;
	boolean bLogHHCOn = false;
	private static final boolean LOG_FLAG = false;
	/**
	 * Set while commProtocol runs so that onHandleIntent does not start a second run.
	 */
	boolean isExecuting = false;
	FastConfigurationRecord recFCR = new FastConfigurationRecord();

	/**
	 * IntentService uses the name passed to super for its worker thread. onHandleIntent runs on
	 * that thread, one intent at a time.
	 */
	public CommService() {
		super("CommService");
		isExecuting = false;
	}

	/**
	 * Handles one queued intent. Both the token and commLogout extras are read through
	 * getExtras(), and commLogout must be present because equals is called on its value.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The token is read only while none is stored yet, so later intents to the same instance
		// cannot change the machine key.
		if (token == null) {
			token = intent.getExtras().getString("token");
		}
		if (intent.getExtras().getString("commLogout").equals("true")) {
			bIsFinalTx = true;
		} else {
			bIsFinalTx = false;
		}
		// When the device is offline the intent is only logged and dropped. Nothing is retried
		// until another intent arrives.
		if (isOnline()) {
			if (!isExecuting) {
				commProtocol();
			} else {
				Log.d("CommService", "onHandelIntent() - CommProtocol() is running");
			}
		} else {
			Log.d("CommService", "onHandelIntent() - Network Unavailable");
		}
	}

	/**
	 * Runs the send and reply cycle until it succeeds, finds nothing to send, or uses up its
	 * retries. The 30-second sleeps in between block the IntentService worker thread.
	 */
	public void commProtocol() {
		boolean finishedTask = false;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		isExecuting = true;
		// Each run starts with the full retry budget, no matter how earlier runs ended.
		nNumRetries = 0;

		while (finishedTask == false)
		{
			boolean errorFlag = false;
			if (isOnline()) {
				// serializeUncompressedDataBlock replaces this list again, and the 'R' branch
				// below hands it to the repository.
				sent_tracking = new ArrayList<FastPoint>();
				byte[] outStreamSegment = new byte[_MAX_SIZE_OUTSTREAM_SEGMENT];

				char cRxStatus = 'Q'; // status kept until the server answers

				Socket ClientSock = null;
				OutputStream outputServerStream = null;
				InputStream inputServerStream = null;

				byte[] outStream = new byte[_MAX_SIZE_OUTSTREAM];
				int nBytesToSend = 0;

				/* serialize Unified Block*/
				try {

					// Returns 11 bytes: the tag 'U' followed by the machine key.
					byte[] auxUnifiedArray = serializeUnifiedBlock();

					int k;
					for(k=0; k<auxUnifiedArray.length; k++){
						outStream[k] = auxUnifiedArray[k];
					}
					nBytesToSend += auxUnifiedArray.length;

					// zero-filled space for the session header
					int nHLen = 67;
					// 67 bytes is the length serializeHeader produces, but this frame carries only
					// zeros in that space. Example frame with one trackpoint: 11 + 67 + 36-byte
					// data block = 114 bytes.
					for(k=0; k<nHLen; k++){
						outStream[k + nBytesToSend] = 0;
					}
					nBytesToSend += nHLen;

					datablock = null;
					datablock = serializeUncompressedDataBlock();

					// A null data block means the queue had no points. nBytesToSend then becomes
					// 0, no socket is opened, errorFlag stays false, and the loop ends.
					if(datablock != null){
						byte[] auxDataBlockArray = datablock;
						int nDataBlockLen = auxDataBlockArray.length;
						for(k=0; k<nDataBlockLen; k++){
							outStream[k + nBytesToSend] = auxDataBlockArray[k];
						}
						nBytesToSend += nDataBlockLen;
					}
					else{
						nBytesToSend = 0;
					}
				} catch (Exception e) {
					// A serializing exception also sets nBytesToSend to 0. The attempt therefore
					// ends without contacting the server and without a retry.
					nBytesToSend = 0;
					Log.e("CommService", "commProtocol() - Serializing error: " + e.getMessage());
				}


				if(nBytesToSend > 0){
					try {
						// A new connection is opened for every attempt and closed once the reply
						// is read or an error occurs.
						ClientSock = new Socket(console_host, console_port);
						outputServerStream = ClientSock.getOutputStream();
						inputServerStream = ClientSock.getInputStream();

						/*** send the stream in segments of 8KB ***/
						if(nBytesToSend > _MAX_SIZE_OUTSTREAM_SEGMENT){
							// Example with 20000 bytes: the first write sends 8192 and leaves
							// 11808, the loop sends 8192 more and leaves 3616, and the tail block
							// sends the last 3616. With exactly 16384 bytes the loop leaves 0, so
							// the tail write is skipped.
							int i = 0;

							for(i = 0; i<_MAX_SIZE_OUTSTREAM_SEGMENT; i++){
								outStreamSegment[i] = outStream[i];
							}
							int offset = _MAX_SIZE_OUTSTREAM_SEGMENT;
							int nBytesLeft = nBytesToSend - _MAX_SIZE_OUTSTREAM_SEGMENT;
							outputServerStream.write(outStreamSegment, 0, offset);
							outputServerStream.flush();

							// The nBytesLeft > 0 test keeps an exact multiple of 8192 from sending
							// an empty chunk.
							while((_MAX_SIZE_OUTSTREAM_SEGMENT <= nBytesLeft) && (nBytesLeft > 0)){
								outStreamSegment = new byte[_MAX_SIZE_OUTSTREAM_SEGMENT];
								for(i = 0; i<_MAX_SIZE_OUTSTREAM_SEGMENT; i++){
									outStreamSegment[i] = outStream[i + offset];
								}
								offset = offset + _MAX_SIZE_OUTSTREAM_SEGMENT;
								nBytesLeft = nBytesToSend - offset;
								outputServerStream.write(outStreamSegment, 0, _MAX_SIZE_OUTSTREAM_SEGMENT);
								outputServerStream.flush();
							}
							// The final partial chunk is copied into a fresh 8192-byte buffer, and
							// only the first nBytesLeft bytes are written.
							if((_MAX_SIZE_OUTSTREAM_SEGMENT > nBytesLeft) && (nBytesLeft > 0)){
								outStreamSegment = new byte[_MAX_SIZE_OUTSTREAM_SEGMENT];
								for(i = 0; i<nBytesLeft; i++){
									outStreamSegment[i] = outStream[i + offset];
								}
								outputServerStream.write(outStreamSegment, 0, nBytesLeft);
								outputServerStream.flush();
								offset = offset + nBytesLeft;
								nBytesLeft = nBytesToSend - (offset);
							}
						}
						else if(nBytesToSend <= _MAX_SIZE_OUTSTREAM_SEGMENT){
							// Frames of 8192 bytes or less go out in one write from the reusable
							// segment buffer.
							int i = 0;

							for(i = 0; i<nBytesToSend; i++){
								outStreamSegment[i] = outStream[i];
							}
							outputServerStream.write(outStreamSegment, 0, nBytesToSend);
							outputServerStream.flush();	
						}
						/*************************************************************************************/
						int nBytesAvailableInPort = 0;
						byte[] configData = null;
						// A new Timer is created for each attempt because a cancelled Timer cannot
						// be scheduled again.
						Timer WatchDogTimer = new Timer();

						TIMEOUT_FLAG = false;
						runTimeOutWatch(WatchDogTimer);
						// Busy-polls available() until bytes arrive or the watchdog sets
						// TIMEOUT_FLAG after 30 seconds.
						while(TIMEOUT_FLAG == false){
							nBytesAvailableInPort = inputServerStream.available();
							if(nBytesAvailableInPort > 0){
								WatchDogTimer.cancel();
								configData = new byte[(int) nBytesAvailableInPort];
								// Reads only as many bytes as available() reported. Only the first
								// byte is used, as the status character.
								inputServerStream.read(configData, 0, configData.length);
								cRxStatus = (char) ((byte) configData[0]);
								WatchDogTimer.cancel();
								break;
							}
						}
						WatchDogTimer.cancel();
						// If the wait ends with no bytes seen, the status becomes 'V' and the
						// attempt counts as failed.
						if((TIMEOUT_FLAG == true) && (nBytesAvailableInPort == 0)){
							cRxStatus = 'V';
						}

						// The streams are closed before the socket, and each close is guarded by a
						// null check.
						try{
							if(outputServerStream != null)
								outputServerStream.close();
							if(inputServerStream != null)
								inputServerStream.close();
							if((ClientSock != null) && (ClientSock.isClosed() == false))
								ClientSock.close();
						}
						catch (IOException e) {
							Log.e(" Closing communications socket ...", e.getMessage());
						}
					} catch (Exception e) {
						// Any failure while connecting, writing or reading also yields 'V', so it
						// leads to the retry path below.
						cRxStatus = 'V';
						try{
							if(outputServerStream != null)
								outputServerStream.close();
							if(inputServerStream != null)
								inputServerStream.close();
							if((ClientSock != null) && (ClientSock.isClosed() == false))
								ClientSock.close();
						}
						catch (IOException e1) {
							Log.e(" Closing communications socket ...", e1.getMessage());
						}
					}


					// Only 'R' marks the points in this frame as sent. Any other first byte,
					// including the initial 'Q', is treated as a failure.
					if (cRxStatus == 'R') {
						tracking.setAllTrackingSentData(sent_tracking);
					}
					else if (nNumRetries < MAX_NUM_RETRIES) {
						// When nNumRetries has already reached MAX_NUM_RETRIES, errorFlag stays
						// false and the loop ends with the points still unsent in the repository.
						nNumRetries++;
						errorFlag = true;
					}
				}
			} else if (nNumRetries < MAX_NUM_RETRIES) {
				// An offline check at the top of an attempt uses the same retry budget as a failed
				// transmission.
				nNumRetries++;
				errorFlag = true;
			}
			if(errorFlag == true)
			{
				try {
					// Fixed 30-second pause before the next attempt, both after a failed reply and
					// while offline.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					// retry anyway
				}
			}
			else
			{
				finishedTask = true;
			}
		}
		// Cleared only here, after the loop ends, so the guard in onHandleIntent covers the whole
		// retry sequence.
		isExecuting = false;
	}

	/**
	 * Builds the 11-byte opening block: 'U' followed by the machine key. The token must be at most
	 * 10 ASCII characters to fit, and a shorter token leaves trailing zero bytes.
	 */
	public byte[] serializeUnifiedBlock() {

		///////////////////////////////////	
		//TOTAL STRUCTURE LENGTH: 1 + 10  
		///////////////////////////////////	
		int nNextByteOff = 0;
		byte[] SendHeader = new byte[_MAX_ENCUESTA_LEN - 501];
		
		SendHeader[nNextByteOff] = 'U';
		nNextByteOff++;
		
		byte[] MachineKey = getMachineKey();

		for (int i = 0; i < MachineKey.length; i++) {
			SendHeader[i + nNextByteOff] = MachineKey[i];
		}
		nNextByteOff = nNextByteOff + MachineKey.length;
		return SendHeader;
	}

	/**
	 * Builds the data block that commProtocol sends: a 4-byte payload length, the payload padded
	 * with zero bytes to a multiple of 4, and an 8-byte XOR checksum. It returns null when the
	 * queue is empty. Only point types 'T', 'W' and 'i' are serialized. Other types are passed
	 * over and not added to sent_tracking.
	 */
	public byte[] serializeUncompressedDataBlock() {
		
		///////////////////////////////////	
		//TOTAL STRUCTURE LENGTH: 
		///////////////////////////////////	

		sent_tracking = new ArrayList<FastPoint>();
		int countTrack = 0;
		int i = 0;
		byte[] PayloadArray = new byte[0];
		// The repository decides which points count as not yet sent. This method only reads them
		// in the order returned.
		_tracking = tracking.getAllNotTrackingSentData();
		byte[] result = new byte[0];

		if (_tracking.size() > 0) {
			boolean continueFlag = true;
			boolean shutdownFlag = false;
			// Stops when the queue is exhausted, when the payload reaches MAX_PAYLOAD_ARRAY_SIZE,
			// or when an image point follows data that is already in the payload.
			while ((i < _tracking.size())
			&& (PayloadArray.length < MAX_PAYLOAD_ARRAY_SIZE)
			&& (continueFlag == true)
			&& (shutdownFlag == false)) {
				shutdownFlag = false;
				FastPoint currentFastPoint = _tracking.get(i);
				switch (currentFastPoint.PointType) {
				case ('T'):
					FastSessionTrackpoint recFSTP = new FastSessionTrackpoint();
					byte[] FSTPArray;
					recFSTP.Id = 'T';
					// Degrees become integer microdegrees and any fraction below one microdegree
					// is dropped. For example, 19.4326081 becomes 19432608.
					recFSTP.latitude = (int) (currentFastPoint.getCoords().Latitude * 1E6);
					recFSTP.longitude = (int) (currentFastPoint.getCoords().Longitude * 1E6);
					// Height is stored in 0.2-metre steps above -500 m, so altitude 0 encodes as
					// 500 / 0.2 = 2500. The short keeps only the low 16 bits, so altitudes above
					// about 6053 m do not fit.
					recFSTP.height = (short) (
							(500 + currentFastPoint.getCoords().Altitude) / 0.2);
					// The byte cast keeps only the low 8 bits of the speed, so speeds above 127
					// become negative byte values.
					recFSTP.speed = (byte) currentFastPoint.getCoords().Speed;
					recFSTP.heading = (short) currentFastPoint.getCoords().Heading;	
					recFSTP.datetime = new byte[6];
					Date datetime = currentFastPoint.getTimestamp();
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(datetime);
					// Six bytes: day, month (Calendar months start at 0, hence the +1), year minus
					// 2000, hour, minute, second.
					recFSTP.datetime[0] = (byte) calendar.get(Calendar.DAY_OF_MONTH);	
					recFSTP.datetime[1] = (byte) (calendar.get(Calendar.MONTH) + 1);	
					recFSTP.datetime[2] = (byte) (calendar.get(Calendar.YEAR) - 2000);	
					recFSTP.datetime[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);	
					recFSTP.datetime[4] = (byte) calendar.get(Calendar.MINUTE);	
					recFSTP.datetime[5] = (byte) calendar.get(Calendar.SECOND);
					// The accuracy is cast to a byte like the speed, and the satellite count is
					// always sent as 3.
					recFSTP.quality = (byte) currentFastPoint.getCoords().getAccuracy();
					recFSTP.nsatsinuse = 3;			
					FSTPArray = serializeTrackPoint(recFSTP);
					PayloadArray = Utils
					.appendByteArrayAWithByteArrayB(PayloadArray,
							FSTPArray);
					countTrack = countTrack + 1;
					sent_tracking.add(currentFastPoint);
					break;

				case ('W'):
					FSTPArray = serializeWaypoint(currentFastPoint);
					PayloadArray = Utils
					.appendByteArrayAWithByteArrayB(PayloadArray,
							FSTPArray);
					countTrack = countTrack + 1;
					sent_tracking.add(currentFastPoint);
					break;

				case ('i'):
					// An image point goes out only as the first item of a frame. Otherwise the
					// loop stops, and the point stays out of sent_tracking so the next cycle picks
					// it up.
					if (PayloadArray.length > 0) {
						continueFlag = false;
					} else {
						FSTPArray = serializeWaypoint(currentFastPoint);
						PayloadArray = Utils
						.appendByteArrayAWithByteArrayB(PayloadArray,
								FSTPArray);

						// The image record follows the point's own waypoint record, so one 'i'
						// point adds both to the payload.
						FSTPArray = serializeWaypointImage(currentFastPoint);
						PayloadArray = Utils
						.appendByteArrayAWithByteArrayB(PayloadArray,
								FSTPArray);

						sent_tracking.add(currentFastPoint);
						countTrack = countTrack + 1;
					}
					break;
				}
				// The index also advances past the image point that stopped the loop, but the loop
				// condition ends the pass right away.
				i = i + 1;
			}// while
			if (shutdownFlag == false) {
				// Pads with zero bytes to a multiple of 4 so that the checksum covers whole 32-bit
				// words. A 22-byte trackpoint becomes 24 bytes.
				int nDivRes = PayloadArray.length % 4;
				byte[] PadAux = new byte[1];
				while (nDivRes != 0) {
					PayloadArray = Utils
					.appendByteArrayAWithByteArrayB(PayloadArray,
							PadAux);
					nDivRes = PayloadArray.length % 4;
				}
				// first appending the size of the payload
				byte[] payloadSize = Utils.invertBytes(Utils
						.getBytesFromInt32(PayloadArray.length));
				// The length written here is the padded length, for example 24, not the 22 bytes
				// of record data.
				result = Utils.appendByteArrayAWithByteArrayB(result,
						payloadSize);

				// then appending the payload itself
				result = Utils.appendByteArrayAWithByteArrayB(result,
						PayloadArray);

				// appending the checksum
				byte[] CheckSumArray = Utils.invertBytes(Utils
						.getBytesFromUInt64(getChecksumXOR(PayloadArray)));
				// The checksum covers only the padded payload. It is an unsigned 32-bit XOR
				// carried in 8 bytes, so words 0x00000001 and 0x00000003 give 0x00000002.
				result = Utils.appendByteArrayAWithByteArrayB(result,
						CheckSumArray);
			}// if shutdownFlag
			else {
				result = null;				
			}
		} else {
			// An empty queue yields null, and commProtocol treats that as nothing to send.
			result = null;
		}
 		return result;
	}

	/**
	 * Builds a 78-byte block: 'h', the 10-byte machine key and the 67-byte session header from
	 * serializeHeader. The created and last-modified stamps both take the current time, the counts
	 * are 0 and the offsets are 1.
	 */
	public byte[] serializeSendHeader(){
		
		///////////////////////////////////	
		//TOTAL STRUCTURE LENGTH: 78 
		///////////////////////////////////	
		
		byte[] SendHeader = new byte[78];
		
		SendHeader[0] = 'h';
		int nNextByteOff = 1;
		byte[] MachineKey = getMachineKey();

		for (int i = 0; i < MachineKey.length; i++) {
			SendHeader[i + nNextByteOff] = MachineKey[i];
		}

		nNextByteOff = nNextByteOff + MachineKey.length;

		FastSessionFileHeader recFSFH = new FastSessionFileHeader();
		byte[] SessionHeader;
		// serializeHeader copies exactly 11 characters, which is the length of this identifier.
		recFSFH.headerid = "SESSIONFILE".toCharArray();
		Calendar calendar;
		// A single Calendar instance feeds both time stamps, so created and lastmodified hold the
		// same six bytes.
		calendar = Calendar.getInstance();
		recFSFH.lastmodified = new byte[6];
		recFSFH.lastmodified[0] = (byte) calendar
		.get(Calendar.DAY_OF_MONTH);
		recFSFH.lastmodified[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
		recFSFH.lastmodified[2] = (byte) (calendar.get(Calendar.YEAR) - 2000);
		recFSFH.lastmodified[3] = (byte) calendar
		.get(Calendar.HOUR_OF_DAY);
		recFSFH.lastmodified[4] = (byte) calendar.get(Calendar.MINUTE);
		recFSFH.lastmodified[5] = (byte) calendar.get(Calendar.SECOND);
		recFSFH.created = new byte[6];
		recFSFH.created[0] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		recFSFH.created[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
		recFSFH.created[2] = (byte) (calendar.get(Calendar.YEAR) - 2000);
		recFSFH.created[3] = (byte) calendar
		.get(Calendar.HOUR_OF_DAY);
		recFSFH.created[4] = (byte) calendar.get(Calendar.MINUTE);
		recFSFH.created[5] = (byte) calendar.get(Calendar.SECOND);
		recFSFH.TracPointCount = 0;
		recFSFH.WaypointCount = 0;
		recFSFH.FirstWaypointOffset = 1;
		recFSFH.LastWaypointOffset = 1;
		recFSFH.NextRecordOffset = 1;
		recFSFH.closedsession = false;
		recFSFH.datatransmitted = 0;
		recFSFH.filekey = 1;
		SessionHeader = serializeHeader(recFSFH);

		for (int i = 0; i < SessionHeader.length; i++) {
			SendHeader[i + nNextByteOff] = SessionHeader[i];
		}
		return SendHeader;
	}

	/**
	 * Returns an empty array instead of throwing when Serializer raises an IOException, so callers
	 * cannot tell a failure from an empty result.
	 */
	public byte[] serializeMessage(Object dataMessage) {
		byte[] result;
		try {
			result = Serializer.serialize(dataMessage);
		} catch (IOException ex) {
			result = new byte[0];
			Log.e("CommService" + "." + "serializeMessage(Object dataMessage)",
					ex.getMessage());
		}
		return result;
	}

	/**
	 * Five single bytes in this order: tag, longitude delta, latitude delta, height delta, time
	 * delta. No byte-order conversion is needed for them.
	 */
	public byte[] serializeDeltaPoint(DeltaPoint point) {
		int bytecount = 1 + 1 + 1 + 1 + 1;
		byte[] result = new byte[bytecount];
		int offset = 0;
		result[offset] = (byte) point.Id;
		offset = offset + 1;
		result[offset] = point.deltalong;
		offset = offset + 1;
		result[offset] = point.deltalat;
		offset = offset + 1;
		result[offset] = point.deltaheight;
		offset = offset + 1;
		result[offset] = point.deltatime;
		offset = offset + 1;
		return result;
	}

	/**
	 * Packs a trackpoint into 22 bytes: tag, longitude, latitude, height, speed, heading, six date
	 * bytes, quality and satellite count. Longitude comes before latitude in the packed bytes.
	 */
	public byte[] serializeTrackPoint(FastSessionTrackpoint point) {
		int bytecount = 1 + 4 + 4 + 2 + 1 + 2 + 6 + 1 + 1;
		byte[] result = new byte[bytecount];
		int i;

		// ////////////////////////////////
		// idHeader => 1 bytes
		// ////////////////////////////////
		int offset = 0;
		result[offset] = (byte) point.Id;
		offset = offset + 1;

		// ////////////////////////////////
		// Longitude => 4 bytes
		// ////////////////////////////////
		byte[] longitudeArray = Utils.invertBytes(Utils
				.getBytesFromInt32(point.longitude));
		// The multi-byte fields go through Utils.invertBytes, the same as the length prefix and
		// checksum, so the receiver sees one byte order throughout.
		for (i = 0; i < _MAX_AUXLEN; i++) {
			result[i + offset] = longitudeArray[i];
		}
		offset = offset + 4;

		// ////////////////////////////////
		// Latitude => 4 bytes
		// ////////////////////////////////
		byte[] latitiudeArray = Utils.invertBytes(Utils
				.getBytesFromInt32(point.latitude));
		for (i = 0; i < _MAX_AUXLEN; i++) {
			result[i + offset] = latitiudeArray[i];
		}
		offset = offset + _MAX_AUXLEN;

		// ////////////////////////////////
		// Height => 2 bytes
		// ////////////////////////////////
		byte[] heightArray = Utils
		.invertBytes(Utils.getBytesFromShort(point.height));

		// _MAX_AUXLEN / 2 is 2, the width of a short.
		for (i = 0; i < _MAX_AUXLEN / 2; i++) {
			result[i + offset] = heightArray[i];
		}
		offset = offset + 2;

		// ////////////////////////////////
		// Speed => 1 bytes
		// ////////////////////////////////
		result[offset] = point.speed;
		offset = offset + 1;

		// ////////////////////////////////
		// Heading => 2 bytes
		// ////////////////////////////////
		byte[] headingArray = Utils.invertBytes(Utils
				.getBytesFromShort(point.heading));

		for (i = 0; i < _MAX_AUXLEN / 2; i++) {
			result[i + offset] = headingArray[i];
		}
		offset = offset + 2;

		// ////////////////////////////////
		// DateTime => 6 bytes
		// ////////////////////////////////

		byte[] idate = point.datetime;
		// point.datetime must hold at least 6 bytes. Every caller in this class allocates exactly
		// 6.
		for (i = 0; i < 6; i++) {
			result[i + offset] = idate[i];
		}
		offset = offset + 6;

		// ////////////////////////////////
		// Quality => 1 bytes
		// ////////////////////////////////
		result[offset] = point.quality;
		offset = offset + 1;

		// ////////////////////////////////
		// Number of Satellites => 1 bytes
		// ////////////////////////////////
		result[offset] = point.nsatsinuse;
		offset = offset + 1;

		return result;
	}

	/**
	 * Packs the session header into 67 bytes: 11 + 6 + 6 + 4 + 4 + 8 + 8 + 8 + 4 + 4 + 4. headerid
	 * needs at least 11 characters, and each character is narrowed to a single byte.
	 */
	public byte[] serializeHeader(FastSessionFileHeader header) {
		int bytecount = 11 + 6 + 6 + 4 + 4 + 8 + 8 + 8 + 4 + 4 + 4;
		byte[] haux;
		byte[] result = new byte[bytecount];

		int offset;
		// ////////////////////////////////
		// HeaderID => 11 bytes
		// ////////////////////////////////
		offset = 0;
		int i;
		for (i = 0; i < 11; i++) {
			result[offset + i] = (byte) header.headerid[i];
		}
		offset = offset + 11;
		// ////////////////////////////////
		// LastModified => 6 bytes
		// ////////////////////////////////
		for (i = 0; i < 6; i++) {
			result[i + offset] = header.lastmodified[i];
		}
		offset = offset + 6;
		// ////////////////////////////////
		// Created => 6 bytes
		// ////////////////////////////////
		for (i = 0; i < 6; i++) {
			result[i + offset] = header.created[i];
		}
		offset = offset + 6;

		// ////////////////////////////////
		// TrackPointCount => 4 bytes
		// ////////////////////////////////
		haux = Utils.invertBytes(Utils.getBytesFromInt32(header.TracPointCount));
		for (i = 0; i < 4; i++) {
			result[i + offset] = haux[i];
		}
		offset = offset + 4;

		// ////////////////////////////////
		// WaypointCount => 4 bytes
		// ////////////////////////////////
		haux = Utils.invertBytes(Utils.getBytesFromInt32(header.WaypointCount));
		for (i = 0; i < 4; i++) {
			result[i + offset] = haux[i];
		}
		offset = offset + 4;

		// ////////////////////////////////
		// FirstWaypointOffset => 8 bytes
		// ////////////////////////////////
		haux = Utils.invertBytes(Utils
				.getBytesFromInt64(header.FirstWaypointOffset));
		for (i = 0; i < 8; i++) {
			result[i + offset] = haux[i];
		}
		offset = offset + 8;

		// ////////////////////////////////
		// LastWaypointOffset => 8 bytes
		// ////////////////////////////////
		haux = Utils.invertBytes(Utils
				.getBytesFromInt64(header.LastWaypointOffset));
		for (i = 0; i < 8; i++) {
			result[i + offset] = haux[i];
		}
		offset = offset + 8;

		// ////////////////////////////////
		// NextRecordOffset => 8 bytes
		// ////////////////////////////////
		haux = Utils.invertBytes(Utils
				.getBytesFromInt64(header.NextRecordOffset));
		// Writes the same 8 positions as the other 8-byte fields. Only the loop direction differs.
		for (i = haux.length - 1; i >= 0; i--) {
			result[i + offset] = haux[i];
		}
		offset = offset + 8;

		// ////////////////////////////////
		// ClosedSession => 4 bytes
		// ////////////////////////////////
		int bvalue = 0;
		// The boolean goes out as a 4-byte integer, 1 for true and 0 for false.
		if (header.closedsession) {
			bvalue = 1;
		}
		haux = Utils.invertBytes(Utils.getBytesFromInt32(bvalue));
		for (i = 0; i < 4; i++) {
			result[i + offset] = haux[i];
		}
		offset = offset + 4;

		// ////////////////////////////////
		// DataTransmitted => 4 bytes
		// ////////////////////////////////
		haux = Utils.invertBytes(Utils
				.getBytesFromInt32(header.datatransmitted));
		for (i = 0; i < 4; i++) {
			result[i + offset] = haux[i];
		}
		offset = offset + 4;

		// ////////////////////////////////
		// FileKey => 4 bytes
		// ////////////////////////////////
		haux = Utils.invertBytes(Utils.getBytesFromInt32(header.filekey));
		for (i = 0; i < 4; i++) {
			result[i + offset] = haux[i];
		}
		offset = offset + 4;

		return result;
	}

	/**
	 * Deserializes the byte array with Serializer.
	 */
	public void readingInFastConfigurationRecord(byte[] inStream,
			FastConfigurationRecord recFCR) {
		// Both an IOException and a ClassNotFoundException are only logged, and nothing is
		// returned to the caller.
		try {
			FastConfigurationRecord header = (FastConfigurationRecord) Serializer
					.deserialize(inStream);
		} catch (IOException e) {
			Log.e(
					"CommService"
					+ "."
					+ "ReadingInFastConfigurationRecord((byte[] inStream, FastConfigurationRecord recFCR)",
					e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e(
					"CommService"
					+ "."
					+ "ReadingInFastConfigurationRecord((byte[] inStream, FastConfigurationRecord recFCR)",
					e.getMessage());
		}
	}


	/***********************************************************************************
	 * public byte[] serializeDataBlock() 
	 * Content is
	 * ---------------------
	 * C   1 Byte    Tag

	 * M   Machine key

	 * N   4 Byte    Payload Array Size

	 * O    VAR. size  bytes    Compressed Payload Array

	 * P   XOR Checksum
	 ***********************************************************************************/

	public byte[] serializeDataBlock() {

		//////////////////////////////
		//TOTAL STRUCTURE LENGHT: VAR
		//////////////////////////////	

		sent_tracking = new ArrayList<FastPoint>();
		// serializeDataBlock builds a compressed, self-contained block: 'z', the machine key, the
		// 4-byte length of the compressed and padded payload, that payload, and its 8-byte XOR
		// checksum. It also encodes 't' delta points. An empty queue gives a zero-length array
		// rather than null.
		int i = 0;
		int countTrack = 0;
		byte[] PayloadArray = new byte[0];
		/* Tracking here*/
		_tracking = tracking.getAllNotTrackingSentData();

		/**
		 * check whether we actually got trackpoints to send.
		 */
		byte[] result = new byte[0];

		if (_tracking.size() > 0) {
		/**
		 * Check if the payload is going to be larger than the server can handle
		 */
		
		boolean continueFlag = true;
		
		// Same stop rules as serializeUncompressedDataBlock. The size limit is checked against the
		// payload before compression.
		while ((i < _tracking.size()) && (PayloadArray.length < MAX_PAYLOAD_ARRAY_SIZE) && (continueFlag == true))
		{
			FastPoint currentFastPoint;
			currentFastPoint = _tracking.get(i);

			switch (currentFastPoint.PointType) {
			case 'T':
				FastSessionTrackpoint recFSTP = new FastSessionTrackpoint();
				byte[] FSTPArray;
				recFSTP.Id = 'T';
				recFSTP.latitude = (int) (currentFastPoint.getCoords().Latitude * 1E6);
				recFSTP.longitude = (int) (currentFastPoint.getCoords().Longitude * 1E6);
				recFSTP.height = (short) ((500 + currentFastPoint.getCoords().Altitude) / .2);
				recFSTP.speed = (byte) currentFastPoint.getCoords().Speed;
				recFSTP.heading = (short) currentFastPoint.getCoords().Heading;
				Date datetime = currentFastPoint.getTimestamp();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(datetime);	
				recFSTP.datetime = new byte[6];
				recFSTP.datetime[0]=(byte)calendar.get(Calendar.DAY_OF_MONTH);	
				recFSTP.datetime[1]=(byte)(calendar.get(Calendar.MONTH)+1);	
				recFSTP.datetime[2]=(byte)(calendar.get(Calendar.YEAR)-2000);	
				recFSTP.datetime[3]=(byte)calendar.get(Calendar.HOUR_OF_DAY);	
				recFSTP.datetime[4]=(byte)calendar.get(Calendar.MINUTE);	
				recFSTP.datetime[5]=(byte)calendar.get(Calendar.SECOND);
				recFSTP.quality = (byte)currentFastPoint.getCoords().getAccuracy();
				recFSTP.nsatsinuse = 3;			

				FSTPArray = serializeTrackPoint(recFSTP);

				PayloadArray = Utils.appendByteArrayAWithByteArrayB(PayloadArray,
						FSTPArray);
				countTrack = countTrack + 1;
				sent_tracking.add(currentFastPoint);
				break;
			case 'W':

				FSTPArray = serializeWaypoint(currentFastPoint);
				/* PayloadArray += FSTPArray*/
				PayloadArray = Utils
				.appendByteArrayAWithByteArrayB(PayloadArray, FSTPArray);
				countTrack = countTrack + 1;
				sent_tracking.add(currentFastPoint);
				break;
			case 'i':
				/**
				 * If this is not the first point in the queue, then stop processing and wait
				 * until the next communications cycle
				 */
				if (PayloadArray.length > 0) {
					continueFlag = false;
				}
				else {
					/**
					 * Send the waypoint along with the image object
					 */
					FSTPArray = serializeWaypoint(currentFastPoint);
					/* PayloadArray += FSTPArray*/
					PayloadArray = Utils
					.appendByteArrayAWithByteArrayB(PayloadArray, FSTPArray);
					
					/***********************************
					 * Serialize Waypoint Image
					 ***********************************/
					
					FSTPArray = serializeWaypointImage(currentFastPoint);
					/* PayloadArray += FSTPArray*/
					PayloadArray = Utils
					.appendByteArrayAWithByteArrayB(PayloadArray, FSTPArray);
					sent_tracking.add(currentFastPoint);
					countTrack = countTrack + 1;
				}
				break;
			case 't':
				// Delta points are copied field by field from the FastPoint and take 5 bytes each.
				DeltaPoint recDP = new DeltaPoint();
				recDP.Id = 't';
				recDP.deltalong = currentFastPoint.deltalong;
				recDP.deltalat = currentFastPoint.deltalat;
				recDP.deltaheight = currentFastPoint.deltaheight;
				recDP.deltatime = currentFastPoint.deltatime;
				byte[] dpArray = serializeDeltaPoint(recDP);
				PayloadArray = Utils.appendByteArrayAWithByteArrayB(
						PayloadArray, dpArray);
				countTrack = countTrack + 1;
				sent_tracking.add(currentFastPoint);
				break;
			}// switch			
			i = i + 1;
		}// while

		// Padding comes after compression, so the length prefix and checksum both describe the
		// compressed bytes plus the zero padding.
		byte[] CompressedPayloadArr = Utils.CompressPayload(PayloadArray);
		int nDivRes = CompressedPayloadArr.length % 4;
		byte[] PadAux = new byte[1];
		while (nDivRes != 0) {
			CompressedPayloadArr = Utils
			.appendByteArrayAWithByteArrayB(CompressedPayloadArr,
					PadAux);
			nDivRes = CompressedPayloadArr.length % 4;
		}
		// then appending first prefix "z"
		byte[] command = new byte[1];
		// Unlike the uncompressed block, this block carries its own tag and key ahead of the
		// length.
		command[0] = 'z';
		result = Utils.appendByteArrayAWithByteArrayB(result, command);

		// then appending the key
		byte[] MachineKey = getMachineKey();

		result = Utils
		.appendByteArrayAWithByteArrayB(result, MachineKey);

		// then appending the size of the payload
		byte[] payloadSize = Utils.invertBytes(Utils
				.getBytesFromInt32(CompressedPayloadArr.length));

		result = Utils.appendByteArrayAWithByteArrayB(result,
				payloadSize);

		// then appending the payload itself
		result = Utils.appendByteArrayAWithByteArrayB(result,
				CompressedPayloadArr);

		/*
				 * great, so far so good, we're almost done now, appending the
				 * checkum
				 */
				byte[] CheckSumArray = Utils.invertBytes(Utils
						.getBytesFromUInt64(getChecksumXOR(CompressedPayloadArr)));
				// The checksum covers the compressed, padded payload, as the length does.
				result = Utils.appendByteArrayAWithByteArrayB(result,
						CheckSumArray);

		} else {
			Log.d("Commservice", "DEBUG: CommService -> SerializeDataBlock() Tracking is empty");
		}
		
		Log.d("CommService", "DEBUG: CommService -> SerializeDataBlock() finished.");

		return result;
	}


	/**
	 * Builds a waypoint as a 20-byte record from serializeFastSessionWP followed by the ASCII text
	 * from encodeWayPoint. The record's namelength tells the receiver how many text bytes follow.
	 */
	private byte[] serializeWaypoint(FastPoint fastpoint) {

		byte[] waypointArray = new byte[0];

		if (bLogOn)
			writeLogFile(FilenameLog,
					"DEBUG: CommService -> SerializeDataBlock(): ENCUESTA.");

		/* caso de asociar encuesta a waypoint ... ENCUESTA O ENCUESTA**** */

		String strEncuesta = encodeWayPoint(fastpoint.Sale);

		// getAsciiBytes gives one byte per character of the string for ordinary characters, so the
		// byte count matches the length stored in namelength.
		byte[] EncuestaArray = EncodingUtils.getAsciiBytes(strEncuesta);

		FastSessionWP recFSWP = new FastSessionWP();

		recFSWP.Id = 'W';

		/**
		 * this isn't a C Struct, use the actual chars
		 */
		int nEncuestaLen = strEncuesta.length();
		// The byte cast keeps only the low 8 bits, so texts longer than 127 characters give a
		// negative length and longer than 255 wrap around.
		recFSWP.namelength = (byte) nEncuestaLen;
		recFSWP.longitude = (int) (fastpoint.getCoords().getLongitude() * 1E6);
		recFSWP.latitude = (int) (fastpoint.getCoords().getLatitude() * 1E6);
		// Same 0.2-metre encoding as trackpoints, but stored as a full 4-byte int, so no 16-bit
		// limit applies here.
		recFSWP.height = (int) ((500 + fastpoint.getCoords().getAltitude()) / .2);

		recFSWP.datetime = new byte[6];

		Calendar calendar = new GregorianCalendar();
		// A waypoint is stamped with its Sale's EndSale time, not with the point's own timestamp.
		calendar.setTime(fastpoint.Sale.EndSale);
		
		recFSWP.datetime = new byte[6];
		recFSWP.datetime[0] = (byte) calendar
				.get(Calendar.DAY_OF_MONTH);
		recFSWP.datetime[1] = (byte) (calendar
				.get(Calendar.MONTH) + 1);
		recFSWP.datetime[2] = (byte) (calendar.get(Calendar.YEAR) - 2000);
		recFSWP.datetime[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		recFSWP.datetime[4] = (byte) calendar.get(Calendar.MINUTE);
		recFSWP.datetime[5] = (byte) calendar.get(Calendar.SECOND);


		byte[] FSWPArray = serializeFastSessionWP(recFSWP);

		/* waypointArray = FSWPArray* + EncuestaArray */
		waypointArray = Utils.appendByteArrayAWithByteArrayB(waypointArray,
				FSWPArray);
		waypointArray = Utils.appendByteArrayAWithByteArrayB(waypointArray,
				EncuestaArray);

		return waypointArray;
	}

	/**
	 * Concatenates tag, name length, longitude, latitude, height (4 bytes each for the last three)
	 * and the 6 date bytes, giving 20 bytes.
	 */
	private byte[] serializeFastSessionWP(FastSessionWP wp) {
		byte[] result = new byte[0];

		// Fields here: 1 + 1 + 4 + 4 + 4 + 6 = 20 bytes
		byte[] IdArray = new byte[1];
		IdArray[0] = (byte) wp.Id;
		result = Utils.appendByteArrayAWithByteArrayB(result, IdArray);
		byte[] NameLength = new byte[1];
		NameLength[0] = wp.namelength;
		result = Utils.appendByteArrayAWithByteArrayB(result, NameLength);
		byte[] LongArray = Utils.invertBytes(Utils
				.getBytesFromInt32(wp.longitude));
		result = Utils.appendByteArrayAWithByteArrayB(result, LongArray);
		byte[] LatArray = Utils.invertBytes(Utils
				.getBytesFromInt32(wp.latitude));
		result = Utils.appendByteArrayAWithByteArrayB(result, LatArray);
		byte[] HeightArray = Utils.invertBytes(Utils
				.getBytesFromInt32(wp.height));
		result = Utils.appendByteArrayAWithByteArrayB(result, HeightArray);
		result = Utils.appendByteArrayAWithByteArrayB(result, wp.datetime);
		return result;
	}

	/**
	 * Concatenates 1 + 6 + 4 + 4 + 2 + 4 + 2 = 23 bytes. Height and name length take 2 bytes each,
	 * and the image size takes 4.
	 */
	private byte[] serializeFastSessionWaypointImage(FastSessionWPImage wpi) {
		byte[] result = new byte[0];

		// Fields here: 1 + 6 + 4 + 4 + 2 + 4 + 2 = 23 bytes

		byte[] IdArray = new byte[1];

		IdArray[0] = (byte) wpi.Id;

		result = Utils.appendByteArrayAWithByteArrayB(result, IdArray);

		result = Utils.appendByteArrayAWithByteArrayB(result, wpi.datetime);

		byte[] LongArray = Utils.invertBytes(Utils
				.getBytesFromInt32(wpi.longitude));
		result = Utils.appendByteArrayAWithByteArrayB(result, LongArray);
		byte[] LatArray = Utils.invertBytes(Utils
				.getBytesFromInt32(wpi.latitude));
		result = Utils.appendByteArrayAWithByteArrayB(result, LatArray);

		byte[] HeightArray = Utils.invertBytes(Utils
				.getBytesFromInt16(wpi.height));
		result = Utils.appendByteArrayAWithByteArrayB(result, HeightArray);

		byte[] ImageSizeArray = Utils.invertBytes(Utils
				.getBytesFromInt32(wpi.imageblocksize));
		result = Utils.appendByteArrayAWithByteArrayB(result, ImageSizeArray);

		byte[] WPNameLengthArray = Utils.invertBytes(Utils
				.getBytesFromInt16(wpi.wpnamelength));
		result = Utils.appendByteArrayAWithByteArrayB(result, WPNameLengthArray);
		return result;
	}

	/*************************************************************
	 *  public byte[] serializeCloseTx() 
	 *  Format
	 *  -----------------
	 *  Tag   1 B  (Close Connection Sign)
	 *  Machine key   10 B
	 ************************************************************/

	public byte[] serializeCloseTx() {

		//////////////////////////////
		//TOTAL STRUCTURE LENGHT: 11 
		//////////////////////////////
		byte[] ClosePackage = new byte[11];
		// Builds an 11-byte close block: 'C' followed by the machine key, which leaves room for at
		// most 10 key bytes.
		int nNextByteOff = 0;
		
		ClosePackage[nNextByteOff] = 'C';
		nNextByteOff++;
		
		byte[] MachineKey = getMachineKey();

		for (int i = 0; i < MachineKey.length; i++) {
			ClosePackage[i + nNextByteOff] = MachineKey[i];
		}

		return ClosePackage;
	}



	/***********************************************************************************
	 * public byte[] getIMEI() reads the device IMEI into a 15 byte array
	 **********************************************************************************/
	public byte[] getIMEI() {
		// Fills 15 bytes with the device id, one byte per character. A shorter id leaves trailing
		// zeros, and a null or empty id leaves all 15 bytes zero and logs an error.
		byte[] IMEI_Array;

		IMEI_Array = new byte[_MAX_MKey_LEN + 5];
		TelephonyManager telephonyManager = (TelephonyManager) this
		.getSystemService(Context.TELEPHONY_SERVICE);

		String IMEI = telephonyManager.getDeviceId();

		// getDeviceId needs telephony support and the matching permission, and it may return null
		// without them.
		if (IMEI != null && IMEI.length() > 0) {
			for (int i = 0; i < IMEI.length(); i++) {
				IMEI_Array[i] = (byte) IMEI.charAt(i);
			}
		} else {
			Log.e("CommService" + "."
					+ "FASTGetIMEI()",
			"No se pudo leer IMEI ... verifique si el equipo tiene telefon\u00eda o "+
			"permisos de lectura ...");
		}
		
		return IMEI_Array;
	}

	/**
	 * Computes an XOR of unsigned 32-bit words using binary text. Both values go to strings via
	 * Utils.toBinary and are XORed character by character, skipping spaces. The result is turned
	 * back into bytes with Utils.fromBinary and folded into nAcc with the first byte as most
	 * significant. Bytes beyond the last whole word are ignored.
	 */
	public long getXorChecksum(byte[] buffer, int buffersize) {
		int sizeOfIntArray = buffersize / 4;

		/** 1. now convert the byte array into integers * */
		int[] arrInt = new int[sizeOfIntArray];

		// Word k comes from bytes 4k to 4k+3 of the buffer.
		for (int k = 0; k < sizeOfIntArray; k++) {
			byte[] intBytes = new byte[4];
			for (int l = 0; l < 4; l++) {
				intBytes[l] = buffer[(intBytes.length * k) + l];
			}
			arrInt[k] = Utils.getInt32FromBytes(intBytes);
		}

		/** 2. now calculate the checksum * */
		// the accumulator starts with the first integer and is XORed bit by
		// bit with each following one
		long nAcc = Utils.convertInt32ToUnsignedInt64(arrInt[0]);
		long xor = 0;
		for (int k = 1; k < sizeOfIntArray; k++) {
			byte[] nAccInt = Utils.getBytesFromUInt64(nAcc);
			long intFromArray = Utils.convertInt32ToUnsignedInt64(arrInt[k]);
			byte[] arrLint = Utils.getBytesFromUInt64(intFromArray);
			// Both operands go through getBytesFromUInt64, so the two strings are compared
			// position by position at the same width.
			String v1 = Utils.toBinary(nAccInt);
			String v2 = Utils.toBinary(arrLint);

			// Then compute the XOR operation and return the result
			StringBuffer strBuffer = new StringBuffer();

			for (int i = 0; i < v1.length(); i++) {
				if (v1.charAt(i) != ' ') {
					byte b1 = Byte.parseByte(String.valueOf(v1.charAt(i)));
					byte b2 = Byte.parseByte(String.valueOf(v2.charAt(i)));
					xor = b1 ^ b2;
					strBuffer.append(xor == 0 ? "0" : "1");
				}
			}

			String v3 = strBuffer.toString();

			byte[] bytesR = Utils.fromBinary(v3);
			nAcc = 0;
			// Each step shifts the accumulator left by 8 bits and adds the next byte, masked to 0
			// to 255 so sign extension cannot leak in.
			for (int i = 0; i < bytesR.length; i++) {
				nAcc = (nAcc << 8) + (bytesR[i] & 0xff);
			}
			nAccInt = Utils.getBytesFromUInt64(nAcc);
		}// for
		return nAcc;
	}

	/**
	 * Splits the buffer into 4-byte words with Utils.getInt32FromBytes, widens each to unsigned,
	 * and XORs them all together. Trailing bytes past a multiple of 4 are ignored, which is why
	 * callers pad first.
	 */
	public long getChecksumXOR(byte[] buffer) {
		int sizeOfIntArray = buffer.length / 4;

		/** 1. now convert the byte array into integers * */
		int arrInt[] = new int[sizeOfIntArray];

		for (int k = 0; k < sizeOfIntArray; k++) {
			byte[] intBytes = new byte[4];
			for (int l = 0; l < 4; l++) {
				intBytes[l] = buffer[(k * 4) + l];
			}
			arrInt[k] = Utils.getInt32FromBytes(intBytes);
		}

		/** 2. now calculate the checksum * */
		// the accumulator starts with the first integer and is XORed with
		// each following one
		long nAcc = Utils.convertInt32ToUnsignedInt64(arrInt[0]);
		// Starting from the first word and XORing the rest gives the XOR of every word. Words
		// 0x0F0F0F0F and 0xFFFFFFFF give 0xF0F0F0F0.
		for (int k = 1; k < sizeOfIntArray; k++) {
			long intFromArray = Utils.convertInt32ToUnsignedInt64(arrInt[k]);
			nAcc = nAcc ^ intFromArray;
		}// for

		return nAcc;
	}

	/**
	 * Builds a 17-byte registration block: 'R', the length byte 15, then the 15 IMEI bytes from
	 * getIMEI.
	 */
	public byte[] serializeRegisterDevice() {
		//////////////////////////////
		//TOTAL STRUCTURE LENGHT: 17
		//////////////////////////////

		byte[] RegistrationArray = new byte[17];

		byte[] IMEI = getIMEI();
		// Fixed at 15 because getIMEI always returns a 15-byte array, whatever the device id's
		// real length.
		byte len = 15;

		RegistrationArray[0] = (byte) 'R';
		RegistrationArray[1] = len;

		int nNextByteOff = 2;

		for (int i = 0; i < IMEI.length; i++) {
			RegistrationArray[i + nNextByteOff] = IMEI[i];
		}

		return RegistrationArray;

	}

	/**
	 * Set only by onHandleIntent from the first intent that carries it, and used by every block
	 * that includes a machine key.
	 */
	private String token = null;
	/**
	 * Returns 10 zero bytes until a token exists, and otherwise the token's ASCII bytes at the
	 * token's own length.
	 */
	public byte[] getMachineKey() {

		return token == null ? new byte[_MAX_MKey_LEN] : EncodingUtils.getAsciiBytes(token);
	}

	/*****************************************************************
	 * This call appends a trace line to the given file in the sdcard,
	 * providing a means for getting trace information once a device has
	 * been removed from the cradle.
	 ***************
	 */
	public void writeLogFile(String filename, String msg) {
		// Appends one timestamped line to a file in external storage, opening and closing the file
		// on every call. Write failures are only logged.
		Date dt = new Date();
		try {
			File file = new File(Environment.getExternalStorageDirectory().toString(), filename);
			String strLogMessage;

			FileWriter fileWriter;
			// The second argument opens the file in append mode, so earlier lines are kept.
			fileWriter = new FileWriter(file, true);
			strLogMessage = dt.toString() + " - " + msg;
			fileWriter.write(strLogMessage);
			fileWriter.write("\n");
			fileWriter.close();
		} catch (IOException e) {
			Log.e("CommService" + "." + "FastLogFile(String filename, String msg)", e.getMessage());
		}
	}

	/**
	 * Same as writeLogFile except that no newline is written, so consecutive messages run together
	 * on one line.
	 */
	public void writeLogFileHHC(String filename, String msg) {
		Date dt = new Date();
		try {
			File file = new File(Environment.getExternalStorageDirectory().toString(), filename);
			String strLogMessage;

			FileWriter fileWriter;
			fileWriter = new FileWriter(file, true);
			strLogMessage = dt.toString() + " - " + msg;
			fileWriter.write(strLogMessage);
			fileWriter.close();
		} catch (IOException e) {
			Log.e("CommService" + "." + "FastLogFileHHC(String filename, String msg)", e.getMessage());
		}
	}

	/**
	 * Sets TIMEOUT_FLAG after 30 seconds on the Timer's own thread, unless commProtocol cancels
	 * the timer first.
	 */
	private void runTimeOutWatch(Timer timer) {
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				TIMEOUT_FLAG = true;
			}
		}, 30*1000);// wait 30 seconds before running code in run()
	}

	/**
	 * Builds a placeholder trackpoint at coordinates 0,0 with zeroed date bytes. Its height of
	 * 2500 is what the 0.2-metre encoding gives for altitude 0.
	 */
	private FastSessionTrackpoint createEmpryTrackPoint() {
		FastSessionTrackpoint recFSTP = new FastSessionTrackpoint();
		recFSTP.Id = 'T';
		recFSTP.latitude = 0;
		recFSTP.longitude = 0;
		// 2500 = (500 + 0) / 0.2.
		recFSTP.height = 2500;
		recFSTP.speed = 0;
		recFSTP.heading = 0;
		recFSTP.datetime = new byte[6];
		recFSTP.datetime[0] = 0;	
		recFSTP.datetime[1] = 0;	
		recFSTP.datetime[2] = 0;	
		recFSTP.datetime[3] = 0;	
		recFSTP.datetime[4] = 0;	
		recFSTP.datetime[5] = 0;
		recFSTP.quality = 0;
		recFSTP.nsatsinuse = 3;	
		return recFSTP;
	}

	private String encodeWayPoint(WayPoint waypoint) {

		String result = "";
		
		result += "@8:";
		result += "'" + waypoint.WPName + "',";
		result += "'" + String.valueOf(waypoint.NomNegocio) + "',";
		result += "'" + String.valueOf(waypoint.field01) + "',";
		result += "'" + String.valueOf(waypoint.field02) + "',";
		result += "'" + String.valueOf(waypoint.field03) + "',";
		result += "'" + String.valueOf(waypoint.field04) + "',";
		result += "'" + String.valueOf(waypoint.field05) + "',";
		result += "'" + String.valueOf(waypoint.field06) + "'";

		Log.i("CommService","WaypointEncode: " + result);

		return result;
	}

	private byte[] serializeWaypointImage(FastPoint fastpoint) {

		// A null result is a valid outcome here. It happens when the file is missing, cannot be
		// decoded, is too large, or cannot be read.
		byte[] FSIImageArray = getImageIntoByteyArray(fastpoint.Sale.WPImageFileName);
		byte[] waypointArray = new byte[0];
		if (bLogOn)
			writeLogFile(FilenameLog,
					"DEBUG: CommService -> SerializeDataBlock(): WaypointImage.");

		FastSessionWPImage recFSWPI = new FastSessionWPImage();

		recFSWPI.Id = 'i';

		Calendar calendar = new GregorianCalendar();
		calendar.setTime(fastpoint.Sale.EndSale);

		recFSWPI.datetime = new byte[6];
		recFSWPI.datetime[0] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		recFSWPI.datetime[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
		recFSWPI.datetime[2] = (byte) (calendar.get(Calendar.YEAR) - 2000);
		recFSWPI.datetime[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		recFSWPI.datetime[4] = (byte) calendar.get(Calendar.MINUTE);
		recFSWPI.datetime[5] = (byte) calendar.get(Calendar.SECOND);

		recFSWPI.longitude = (int) (fastpoint.getCoords().getLongitude() * 1E6);
		recFSWPI.latitude = (int) (fastpoint.getCoords().getLatitude() * 1E6);
		recFSWPI.height = (short) ((500+fastpoint.getCoords().getAltitude()) / .2);

		/**
		 * If the byte array is null, at this point, we still need to account for this, since it is used
		 * to build the payload array
		 */
		recFSWPI.imageblocksize = (FSIImageArray != null) ? FSIImageArray.length : 0;
		// The byte cast keeps only the low 8 bits of the name length, which is then widened into a
		// 2-byte field.
		recFSWPI.wpnamelength = (byte)fastpoint.Sale.WPName.length();
		byte[] FSIArray = serializeFastSessionWaypointImage(recFSWPI);

		waypointArray = Utils.appendByteArrayAWithByteArrayB(waypointArray, FSIArray);

		/**
		 * insert the WPName, which isn't part of the CStruct, but required as part of the procotol
		 */
		byte[] FSIIWPIDArray = EncodingUtils.getAsciiBytes(fastpoint.Sale.WPName);
		// The image record is followed by the name's ASCII bytes and then the JPEG bytes. The
		// receiver uses wpnamelength and imageblocksize to split them.
		waypointArray = Utils.appendByteArrayAWithByteArrayB(waypointArray, FSIIWPIDArray);
		
		/**
		 * inserted the image byte array
		 */
		waypointArray = Utils.appendByteArrayAWithByteArrayB(waypointArray, FSIImageArray);
		
		return waypointArray;
	}

	/**
	 * Decodes the file through MediaStore into a Bitmap and re-encodes it as JPEG at quality 50.
	 * It returns null when the file does not exist, cannot be decoded or read, or encodes to more
	 * than _MAX_IMG_SIZE bytes.
	 */
	private byte[] getImageIntoByteyArray(String wPImageFileName) {
		byte[] result;
		File file = new File(wPImageFileName);

		// Checked first so that a missing file is logged and returns null without a decode
		// attempt.
		if (file.exists()) {
			/** transform this into a URI **/
			Uri contentUri = Uri.fromFile(file);

			try {
				/**
				 * Transform the URI into a bitmap
				 */
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), contentUri);

				/**
				 * Somehow the bitmap returned is actually null, so we send an
				 * empty image at this point
				 */
				if(bitmap == null){
					result = null;
					Log.e("CommService", "getImageIntoBinaryArray() - File is null");
				}
				else {
					/**
					 * convert to jpg format
					 */
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Quality 50 trades image detail for size, to make it more likely the result
					// fits under _MAX_IMG_SIZE.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
					result = stream.toByteArray();
					stream.close();
					/**
					 * A larger image does not fit in the frame: it is sent empty, as above
					 */
					if (result.length > _MAX_IMG_SIZE) {
						// A photo that is too large is dropped rather than cut down, so the
						// waypoint is still sent with an image size of 0.
						result = null;
						Log.e("CommService", "getImageIntoBinaryArray() - Image too large");
					}
				}
			}
			catch (FileNotFoundException e) {
				result = null;
				Log.e("CommService", "getImageIntoBinaryArray() - FileNotFoundException: "+ e.getMessage());
			} catch (IOException e) {
				result = null;
				Log.e("CommService", "getImageIntoBinaryArray() - IOException: "+ e.getMessage());
			}
		}
		else {
			Log.e("CommService", "getImageIntoBinaryArray() - File not found");
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Reports whether an active network exists that is connected or still connecting. It does not
	 * test whether the console host can be reached.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
}
