/*
 * Runs a broadcast handshake between the host app and the installed store. startInitlization
 * checks that the store package is present, registers a receiver for response broadcasts, sends
 * request 16 and arms a timeout. Responses reach DrmBroadcastReceiver, are parsed into an
 * SDKResponse and routed by processSDKResponse to the LorriviaDrmObserver given at start. A reply
 * with id 1 cancels the timeout and sends request 1; a reply with id 16 checks package name and
 * device id before reporting success or failure. startInitlization must run before any reply can
 * be handled, and destroy cancels the timer and unregisters the receiver.
 */
package com.lorrivia.host.drm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.Comparator;

import org.json.JSONException;

/**
 * Lorrivia Object holding the sigId with which the SDK and applications communicate with each other.
 */
abstract class Lorrivia {
	
	final static public String TAG = Lorrivia.class.getSimpleName();
	
	public static final String DRM_REQUEST_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_REQUEST";
	public static final String DRM_EXIT_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_EXIT";
	/**
	 * The only action the receiver is registered for; onReceive also checks it before reading the
	 * extra.
	 */
	public static final String LORRIVIA_SDK_RESPONSE_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_RESPONSE";
	/**
	 * Passed as the broadcastPermission to registerReceiver, so only senders holding this
	 * permission can deliver responses to this receiver.
	 */
	public static final String LORRIVIA_SDK_DRM_PERMISSION = "com.lorrivia.xgen.drm.permission.TRIGGER_RESPONSE";
	
	private Context context = null;
	private String sigId = null;
	/**
	 * Created fresh by each startInitlization call; stays null until then, which
	 * unregisterReceiver checks and logs.
	 */
	private DrmBroadcastReceiver drmBroadcastReceiver = null;
	private LorriviaDrmObserver observer = null;
	/**
	 * Guards unregisterReceiver, because Android throws IllegalArgumentException when
	 * unregistering a receiver that is not registered.
	 */
	private boolean isReceiverRegistered = false;
	
	//Time to wait to Store to respond...
	public static final int RESPONSE_WAIT_MAX_TIME = 10000; //10 seconds...
	/**
	 * Assigned only on the store-installed path of startInitlization, so it can still be null in
	 * destroy and in the id 1 case, which both check it.
	 */
	private TimeHandler timeHandler;
	
	/**
	 * Passed to the observer's init-failure callback: REGISTRATION_FAILURE when startInitlization
	 * throws, APP_STORE_NOT_INSTALLED_FAILURE when the package check fails,
	 * DRM_SERVICE_NOT_AVAILABLE_FAILURE when the timeout runnable fires.
	 */
	public enum LorriviaDRMInitStatus{
		REGISTRATION_FAILURE,
		APP_STORE_NOT_INSTALLED_FAILURE,
		DRM_SERVICE_NOT_AVAILABLE_FAILURE
	}

	/**
	 * Stores values only; nothing is registered or sent until startInitlization. A null sigId
	 * makes equals and the comparator throw.
	 */
	public Lorrivia(String sigId, Context context){
		this.sigId = sigId;
		this.context = context;
	}
	
	public String getSigId() {
		return sigId;
	}


	public abstract void onVerifyAppSuccess();
	
	public abstract void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus status, ActionDialog actionDialog);
	
	public abstract void onInitFailure(LorriviaDRMInitStatus status, ActionDialog actionDialog);

	/**
	 * The observer is stored first because the catch block, the timeout runnable and every later
	 * response report through it. Any exception raised anywhere in the try, including from
	 * registering or sending, is reported as REGISTRATION_FAILURE rather than propagated.
	 */
	public void startInitlization(LorriviaDrmObserver observer){
		this.observer = observer;
		
		try{
			drmBroadcastReceiver = new DrmBroadcastReceiver();
			if(PackageHelper.isStorePackageInstalled(context)){
				Logger.debug(TAG + ": startInitlization: STORE INSTALLED.");
				// The receiver is registered before the request goes out, so a reply that arrives
				// immediately is not lost.
				registerReceiver();	
				sendServiceAvailable();
				// Armed after the request is sent; if no reply with id 1 cancels it within
				// RESPONSE_WAIT_MAX_TIME milliseconds, the runnable reports
				// DRM_SERVICE_NOT_AVAILABLE_FAILURE.
				startResponeTimeHandler();
			}else{
				Logger.error(TAG + ": startInitlization: STORE NOT FOUND.");
				// The dialog text comes from localized strings, and the positive button carries
				// the store URL string as its action so the user can install the store.
				String titleStr = AssetsHelper.get(context, "LORRIVIA_TITLE");
				String messageStr = AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE");
				String actionLabelStr = AssetsHelper.get(context, "LORRIVIA_STORE_URL");
				ActionDialog.ActionButton posActionButton = new ActionDialog.ActionButton(AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE_POS_BTN_TEXT"), actionLabelStr);
				ActionDialog.ActionButton negActionButton = new ActionDialog.ActionButton(AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE_NEG_BTN_TEXT"), null);
				ActionDialog actionDialog = new ActionDialog(titleStr, messageStr, posActionButton, negActionButton);
				observer.onInitFailuer(LorriviaDRMInitStatus.APP_STORE_NOT_INSTALLED_FAILURE, actionDialog);
			}
		}catch(Exception e){
			Logger.printStackTrace(e);
			String titleStr = AssetsHelper.get(context, "LORRIVIA_TITLE");
			String messageStr = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");
			ActionDialog.ActionButton posActionButton = new ActionDialog.ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_HELP"), "mma://contact");
			ActionDialog.ActionButton negActionButton = new ActionDialog.ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT"), null);
			ActionDialog actionDialog = new ActionDialog(titleStr, messageStr, posActionButton, negActionButton);
			this.observer.onInitFailuer(LorriviaDRMInitStatus.REGISTRATION_FAILURE, actionDialog);
		}
	}

	/**
	 * Removes the pending timeout before unregistering, so no failure callback fires after
	 * teardown. If startInitlization never ran, the timer check skips and unregisterReceiver only
	 * logs the null receiver.
	 */
	public void destroy() throws NullPointerException{
		if(timeHandler != null && runnable != null){
			timeHandler.removeCallbacks(runnable);
		}
		unregisterReceiver();
	}
	
	private void registerReceiver(){
		Logger.debug(TAG + ": registerReceiver()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LORRIVIA_SDK_RESPONSE_ACTION_FILTER);
		// A null scheduler makes onReceive run on the main thread of the process.
		context.registerReceiver(drmBroadcastReceiver, intentFilter, LORRIVIA_SDK_DRM_PERMISSION, null);
		isReceiverRegistered = true;
	}
	
	private void unregisterReceiver(){
		Logger.debug(TAG + ": unregisterReceiver(): isReceiverRegistered: " + isReceiverRegistered);
		if(drmBroadcastReceiver != null && context != null){
			if(isReceiverRegistered){
				context.unregisterReceiver(drmBroadcastReceiver);
			}
			// Cleared even when it was already false, so a second destroy does not try to
			// unregister again.
			isReceiverRegistered = false;
		}
		
		if(drmBroadcastReceiver == null){
			Logger.error(TAG + ": unregisterReceiver: drmBroadcastReceiver IS NULL");
		}
		
		if(context == null){
			Logger.error(TAG + ": unregisterReceiver: context IS NULL");
		}
	}
	
	
	/**
	 * Request id 16; a reply with the same id is handled by the first case of processSDKResponse.
	 */
	private void sendServiceAvailable(){
		DRMRequest drmRequest = DRMRequest.createNewRequest(16, context);
		BroadcastHelper.sendDrmBroadcast(context, drmRequest);
	}
	
	private void startResponeTimeHandler(){
		// The no-argument Handler binds to the calling thread's Looper, so startInitlization must
		// run on a thread that has one, and the runnable later runs on that thread.
		timeHandler = new TimeHandler();
		timeHandler.postDelayed(runnable, RESPONSE_WAIT_MAX_TIME);
	}
	
	/**
	 * Timeout action; removed only by the id 1 case in processSDKResponse or by destroy.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			String titleStr = AssetsHelper.get(context, "LORRIVIA_TITLE");
			String messageStr = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");
			ActionDialog.ActionButton posActionButton = new ActionDialog.ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_HELP"), "mma://contact");
			ActionDialog.ActionButton negActionButton = new ActionDialog.ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT"), null);
			ActionDialog actionDialog = new ActionDialog(titleStr, messageStr, posActionButton, negActionButton);
			observer.onInitFailuer(LorriviaDRMInitStatus.DRM_SERVICE_NOT_AVAILABLE_FAILURE, actionDialog);
		}
	};
	
	
	/**
	 * Adds no behaviour of its own; used only for postDelayed and removeCallbacks.
	 */
	private static class TimeHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
	

	public void verifyApp(){
		sendVerifyApp();
	}
	
	public void sendExit(){
		DRMRequest drmRequest = DRMRequest.createNewRequest(512, context);
		BroadcastHelper.sendDrmBroadcast(context, drmRequest);
	}
	
	private void sendVerifyApp(){
		DRMRequest drmRequest = DRMRequest.createNewRequest(1, context);
		BroadcastHelper.sendDrmBroadcast(context, drmRequest);
	}
	
	
	
	/**
	 * A response whose JSON cannot be parsed is reported as SERVICE_PARSER_ERROR with the
	 * localized parse-error text and no dialog.
	 */
	private class DrmBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(LORRIVIA_SDK_RESPONSE_ACTION_FILTER)){
				String jsonResponse = intent.getStringExtra("Response");
				try{
					SDKResponse sdkResponse = DrmJsonHelper.getSDKResponse(jsonResponse); 
					processSDKResponse(sdkResponse);
				}catch(JSONException e){
					observer.onServiceFailure(SDKResponse.LorriviaDRMResponseStatus.SERVICE_PARSER_ERROR, AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_PARSE_ERROR"), null);
				}	
			}
		}
	}

	/**
	 * Response ids other than 16, 1, 4096 and 256 fall through the switch with no callback.
	 */
	private void processSDKResponse(SDKResponse sdkResponse){
		Logger.debug(TAG + ": processSDKResponse: "+ sdkResponse.toString());
		
		int responseId = sdkResponse.getResponseId();
		switch(responseId){
			case 16:
				//The service is available...
				String packageName = sdkResponse.getResponseMap().get("PackageName");
				String androidId = sdkResponse.getResponseMap().get("AndroidID");
				String apiMessage = sdkResponse.getResponseMap().get("ApiMessage");
				String actionDialogJson = sdkResponse.getResponseMap().get("ActionDialog"); 
				ActionDialog actionDialog  = ActionDialog.buildResponseDialog(actionDialogJson);
				// A reply naming another package produces no callback at all.
				if(packageName.equals(context.getPackageName())){
					// The status string must match an enum constant name exactly for valueOf.
					SDKResponse.LorriviaDRMResponseStatus apiStatus = SDKResponse.LorriviaDRMResponseStatus.valueOf(sdkResponse.getResponseMap().get("LorriviaDRMResponseStatus"));
					//Must confirm the assigned androidID to this SDK is with the one within this Device
					if(androidId.equals(HardwareHelper.getDeviceId(context))){
						if(apiStatus == SDKResponse.LorriviaDRMResponseStatus.APP_IS_VALID){
							observer.onVerifyAppSuccess();
						}else{
							observer.onServiceFailure(apiStatus, apiMessage, actionDialog);
						}
					}else{
						apiMessage = AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_SECURITY_THREAT");
						observer.onServiceFailure(SDKResponse.LorriviaDRMResponseStatus.SECURITY_THREAT, apiMessage, actionDialog);
					}
				}
				break;
			// Besides destroy, this is the only place the timeout is cancelled; the verify request
			// sent next is answered through the same receiver.
			case 1:
				if(timeHandler != null && runnable != null){
					timeHandler.removeCallbacks(runnable);
				}
				verifyApp();
				break;
			case 4096:
				String unknownRequestActionDialogJson = sdkResponse.getResponseMap().get("ActionDialog");
				ActionDialog unknownRequestDialog = ActionDialog.buildResponseDialog(unknownRequestActionDialogJson);
				// The localized message replaces any server text, while the dialog is still built
				// from the response.
				observer.onServiceFailure(SDKResponse.LorriviaDRMResponseStatus.SERVICE_UNKNOWN_REQUEST_ERROR, AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_UNKNOWN_REQUEST_ID"), unknownRequestDialog);
				break;
			case 256:
				String parserActionDialogJson = sdkResponse.getResponseMap().get("ActionDialog");
				ActionDialog parserActionDialog = ActionDialog.buildResponseDialog(parserActionDialogJson);
				observer.onServiceFailure(SDKResponse.LorriviaDRMResponseStatus.SERVICE_PARSER_ERROR, AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_PARSE_ERROR"), parserActionDialog);
				break;
		}
	}
	
	
	/**
	 * Orders instances by sigId in String natural order; throws if either sigId is null.
	 */
	public static Comparator<Lorrivia> LorriviaSignatureIdComparator = new Comparator<Lorrivia>(){
		@Override
		public int compare(Lorrivia lhs, Lorrivia rhs) {
			return lhs.getSigId().compareTo(rhs.getSigId());
		}
		
	};
	
	/**
	 * Equality rests on sigId alone. For other types, Object.equals compares identity, and since o
	 * is not a Lorrivia the result is false.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof Lorrivia){
			Lorrivia lorrivia = (Lorrivia) o;
			return this.sigId.equals(lorrivia.getSigId());
		}else{
			return super.equals(o);
		}
	}
	
	
	@Override
	public String toString() {
		// Logs and string concatenation show the sigId.
		return this.sigId;
	}

}
