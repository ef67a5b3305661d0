/*
 * Provides static checks that an activity, widget update, context or service passes a DRM
 * inspector before the caller goes on. Each check first requires a LorriviaStrings asset file. It
 * then tries to load LorriviaDrmInspector from the store package's code with a PathClassLoader and
 * call the matching static method by reflection; if that load fails, it calls the bundled
 * LorriviaDrmInspector directly. The loaded class is cached in a static field. Reflection failures
 * are wrapped in LorriviaException with a numeric code and an E-code description. Localized
 * strings are read from key=value asset lines, and a static debug flag gates debug and warning
 * logging.
 */
package com.lorrivia.host.drm;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LorriviaDrm is used to validate if there is an installed 
 * DRM Store and the DRM has a registered Activity.
 */
public class LorriviaDrm{
	
	public static String TAG = LorriviaDrm.class.getSimpleName();
	
	/**
	 * Starts as true, so debug and warning output stays on until setDebugLog(false) is called.
	 */
	private static boolean debug = true;
	/**
	 * Set by the first successful load and reused for the rest of the process; a failed load
	 * leaves it null, so the next call tries again.
	 */
	private static Class<?> inspectorClass = null;
	
	/**
	 * Private because every member is static.
	 */
	private LorriviaDrm(){
		
	}
	
	/**
	 * This method will be used by activities, while they are starting
	 *  ( onCreate )
	 * 
	 * @param activity The Activity object to validate...
	 * 
	 * @throws LorriviaException The Lorrivia Exception with exception information.
	 */
	public static void validateActivity(Activity activity) throws LorriviaStoreNotFoundException, LorriviaException{
		//checkAssetsAvailable MUST be fired first
		checkAssetsAvailable(activity);
		
		// Any LorriviaException from the load, including the store-not-found case, makes
		// hasDrmOnStore return false, which sends the call to the bundled inspector instead of
		// throwing.
		if(hasDrmOnStore(activity)){
			// hasDrmOnStore has just filled the cache, so this returns the cached class without
			// loading again.
			Class<?> inspectorClass = getLorriviaDrmInspectorClass(activity);
			// getMethod finds public methods only, and the parameter types must match exactly,
			// here Activity.class.
			Method inspectorMethod = getInspectorMethod(inspectorClass, "isValidActivity", Activity.class);
			// The inspector's return value is discarded, so a rejected activity can only surface
			// as an exception, wrapped as the INVOCATION_TARGET code.
			callMethodInvoker(inspectorMethod, activity);
		}else{
			// The store inspector is not available, use the internal
            // implementation method directly...
			logDebug(TAG + ": validateActivity: Inernal route is enabled");
			// Same check compiled into this app, called without reflection.
			LorriviaDrmInspector.isValidActivity(activity);
		}
	}
	
	/**
	 * This method will be used by Android widget providers, to call before they are updating the applications' 
	 * widget.
	 * 
	 * 
	 * @param context The context calling method invocation.
	 * @param appWidgetManager The AppWidgetManager of the SDK calling object.
	 * @param appWidgetId The App Widget wiget ID that is trying to be updated.
	 * 
	 * @throws LorriviaException The Lorrivia Exception with exception information.
	 */
	public static void validateWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) throws LorriviaStoreNotFoundException, LorriviaException{
		checkAssetsAvailable(context);
		
		if(hasDrmOnStore(context)){
			Class<?> inspectorClass = getLorriviaDrmInspectorClass(context);
			// int.class matches the primitive parameter; the boxed Integer in the varargs array is
			// unboxed by invoke.
			Method inspectorMethod = getInspectorMethod(inspectorClass, "isValidWidgetUpdate", Context.class, AppWidgetManager.class, int.class);
			callMethodInvoker(inspectorMethod, context, appWidgetManager, appWidgetId);	
		}else{
			// The store inspector is not available, use the internal
            // implementation method directly...
			logDebug(TAG + ": validateWidgetUpdate: Inernal route is enabled");
			LorriviaDrmInspector.isValidWidgetUpdate(context, appWidgetManager, appWidgetId);
		}
		
	}
	
	/**
	 * This method will be used by Android widget providers, to call before they are updating the applications' 
	 * widget.
	 * 
	 * @param context The context calling method invocation.
	 * @param appWidgetManager The AppWidgetManager of the SDK calling object.
	 * @param appWidgetIds The App Widget IDs that are trying to be updated.
	 * @throws LorriviaException The Lorrivia Exception with exception information.
	 */
	public static void validateWidgetUpdate(Context context,AppWidgetManager appWidgetManager, int[] appWidgetIds) throws LorriviaStoreNotFoundException, LorriviaException {
		checkAssetsAvailable(context);
		
		if(hasDrmOnStore(context)){
			Class<?> inspectorClass = getLorriviaDrmInspectorClass(context);
			// int[] is not an Object[], so the array travels as one varargs element: args becomes
			// {context, appWidgetManager, appWidgetIds}, length 3.
			Method inspectorMethod = getInspectorMethod(inspectorClass, "isValidWidgetUpdate", Context.class, AppWidgetManager.class, int[].class);
			callMethodInvoker(inspectorMethod, context, appWidgetManager, appWidgetIds);
		}else{
			// The store inspector is not available, use the internal
            // implementation method directly...
			logDebug(TAG + ": validateWidgetUpdate: Inernal route is enabled");
			LorriviaDrmInspector.isValidWidgetUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	
	/**
	 * This method will be used by any type of developed classes extending Context.
	 * 
	 * @param context The context to be validated by the DRM SDK inspector.
	 * @throws LorriviaException The Lorrivia Exception with exception information.
	 */
	protected static void validateContext(Context context) throws LorriviaStoreNotFoundException, LorriviaException{
		// Protected, so it is reachable only from this package and subclasses, not from other
		// apps' code.
		checkAssetsAvailable(context);
		
		if(hasDrmOnStore(context)){
			Class<?> inspectorClass = getLorriviaDrmInspectorClass(context);
			Method inspectorMethod = getInspectorMethod(inspectorClass, "isValidContext", Context.class);
			callMethodInvoker(inspectorMethod, context);
		}else{
			// The store inspector is not available, use the internal
            // implementation method directly...
			logDebug(TAG + ": validateContext: Inernal route is enabled");
			LorriviaDrmInspector.isValidContext(context);
		}
		
	}
	
	/**
	 * This method will be used for service classes. 
	 * 
	 * @param context The context to be validated by the DRM SDK inspector.
	 * @throws LorriviaException The Lorrivia Exception with exception information.
	 */
	public static void validateService(Context context) throws LorriviaStoreNotFoundException, LorriviaException{
		checkAssetsAvailable(context);
		
		if(hasDrmOnStore(context)){
			Class<?> inspectorClass = getLorriviaDrmInspectorClass(context);
			Method inspectorMethod = getInspectorMethod(inspectorClass, "isValidService", Context.class);
			callMethodInvoker(inspectorMethod, context);
		}else{
			// The store inspector is not available, use the internal
            // implementation method directly...
			logDebug(TAG + ": validateService: Inernal route is enabled");
			LorriviaDrmInspector.isValidService(context);
		}
	}
	
	
	/**
	 * Will be used to call methods defined in the inspector class...
	 * 
	 * @param inspectorMethod The method to be invoked.
	 * @param args The argument to be passed to the method invocation.
	 * @throws LorriviaException Any error happen during the method invoking.
	 */
	private static void callMethodInvoker(Method inspectorMethod, Object... args) throws LorriviaException{
		try {
			// A null receiver means the inspector method is called as a static method.
			inspectorMethod.invoke(null, args);
		} catch (IllegalAccessException e) {	
			// IllegalAccessException maps to code 3 / E7003, IllegalArgumentException to 4 /
			// E7004, and InvocationTargetException to 5 / E7005, each keeping the original as the
			// stored throwable.
			throw new LorriviaException(LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ACCESS_CODE, 
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ACCESS_DESC, TAG + ": callMethodInvoker: " + e, e);
		} catch (IllegalArgumentException e) {
			throw new LorriviaException(LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ARGUMENT_CODE, 
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ARGUMENT_DESC, TAG + ": callMethodInvoker: " + e, e);
		} catch (InvocationTargetException e) {
			throw new LorriviaException(LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_INVOCATION_TARGET_CODE, 
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_INVOCATION_TARGET_DESC, TAG + ": callMethodInvoker: " + e, e);
		}
	}
	
	/**
	 * This method will be used to avoid throwing the LorriviaException and is used in the internal implementation only.
	 * 
	 * @param context The host context application instance.
	 * @return  True if the Drm Store is installed, False otherwise.
	 */
	private static boolean hasDrmOnStore(Context context){
		// Stays true unless the load throws, so a cached class always counts as present.
		boolean result = true;
		try{
			getLorriviaDrmInspectorClass(context);
		}catch(LorriviaException e){
			result =  false;
		}
		return result;
	}
	
	private static Class<?> getLorriviaDrmInspectorClass(Context context) throws LorriviaException{
		if(inspectorClass != null){
			return inspectorClass;
		}
		try{
			// Throws NameNotFoundException when the store package is not installed, which becomes
			// LorriviaStoreNotFoundException. Flag 0 loads no code; the PathClassLoader below
			// reads the package's APK path instead.
			Context appContext = context.createPackageContext("com.lorrivia.xgen", 0);
			logDebug("getLorriviaDrmInspectorClass: appContext:" + appContext.getPackageName());
			//Load the inspector from the store package's code path
			ClassLoader classLoader = new PathClassLoader(appContext.getPackageCodePath(), appContext.getClassLoader());
			// Uses the bundled class's own name, so both routes look up the same fully qualified
			// name. Passing false defers static initialization until the first reflective call.
			inspectorClass = Class.forName(LorriviaDrmInspector.class.getName(), false, classLoader);
			return inspectorClass;
		}catch(PackageManager.NameNotFoundException e){
			//The application context was not found...
			throw new LorriviaStoreNotFoundException(getStoreViewIntent(context),
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_NAME_NOT_FOUND_CODE,
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_NAME_NOT_FOUND_DESC, TAG + ": getLorriviaDrmInspectorClass" + e, e);
		} catch (ClassNotFoundException e) {
			//The inspector class was not found...
			throw new LorriviaException(LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_CLASS_NOT_FOUND_CODE,
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_CLASS_NOT_FOUND_DESC, TAG + ": getLorriviaDrmInspectorClass" + e, e);
		}
	}
	
	
	private static Method getInspectorMethod(Class<?> inspectorClass, String methodName, Class<?>... parameterTypes) throws LorriviaException {
		try {
			// NoSuchMethodException maps to code 2 / E7002.
			return inspectorClass.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new LorriviaException(LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_METHOD_NOT_FOUND_CODE, 
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_METHOD_NOT_FOUND_DESC, TAG + ": getInspectorMethod" + e, e);
		}
	}
	
	
	
	/**
	 * This exception is thrown when the Lorrivia Store is not installed.
	 */
	public static class LorriviaStoreNotFoundException extends LorriviaException{
		private static final long serialVersionUID = 1L;
		/**
		 * Built by getStoreViewIntent when the exception is created, so the asset file is read at
		 * that time.
		 */
		private Intent intent;
		
		private LorriviaStoreNotFoundException(Intent intent, int errorCode, String errorDescription, String message, Throwable throwable) {
			super(errorCode, errorDescription, message, throwable);
			this.intent = intent;
		}
		
		/**
		 * The intent carries FLAG_ACTIVITY_NEW_TASK, so callers can start it from a non-activity
		 * context.
		 */
		public Intent getStoreIntent(){
			return this.intent;
		}
	}
	
	/**
	 * This exception is used internally to localize the class, methods and assets where the main logic is implemented. 
	 * Whether these components are not available or does not exist the LorriviaException has been thrown... 
	 */
	public static class LorriviaException extends Exception{
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Each numeric code 0 to 6 pairs with the description string beside it; getErrorCode and
		 * getErrorDescription return the pair.
		 */
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_NAME_NOT_FOUND_CODE = 0;
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_NAME_NOT_FOUND_DESC = "E7000";
		
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_CLASS_NOT_FOUND_CODE = 1;
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_CLASS_NOT_FOUND_DESC = "E7001";
		
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_METHOD_NOT_FOUND_CODE = 2;
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_METHOD_NOT_FOUND_DESC = "E7002";
		
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ACCESS_CODE = 3;
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ACCESS_DESC = "E7003";
		
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ARGUMENT_CODE = 4;
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ARGUMENT_DESC = "E7004";
		
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_INVOCATION_TARGET_CODE = 5;
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_INVOCATION_TARGET_DESC = "E7005";
		
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_ASSETS_NOT_FOUND_CODE = 6;
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_ASSETS_NOT_FOUND_DESC = "E7006";
		
		private final int errorCode;
		private final String errorDesc;
		private final String message;
		private final Throwable throwable;
		
		private LorriviaException(int errorCode, String errorDescription, String message, Throwable throwable) {
			// Message and cause are kept in this class's own fields rather than passed to super.
			// getCause therefore returns null, and only getThrowable and the overridden getMessage
			// expose them.
			super();
			this.errorCode = errorCode;
			this.errorDesc = errorDescription;
			this.message = message;
			this.throwable = throwable;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorDescription() {
			return errorDesc;
		}

		@Override
		public String getMessage() {
			return message;
		}
		
		public Throwable getThrowable() {
			return throwable;
		}
		
	}
	
	/**
	 * Gets an Intent to view the Store, using the store URL from the
	 * Lorrivia strings when it is available.
	 * 
	 * @return The Intent with the Store view.
	 */
	private static Intent getStoreViewIntent(Context context) {
		// Re-reads the strings asset on each call and returns null when the key or file is
		// missing.
		String storeUrl = getString(context, "LORRIVIA_STORE_URL");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Without a URL, the intent keeps ACTION_VIEW but has no data.
		if ( storeUrl != null ) {
			intent.setData(Uri.parse(storeUrl));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	private static ArrayList<String> loadLorriviaStrings(Context context) throws Exception {		
		
		ArrayList<String> strings = new ArrayList<String>(); 

		String llang = Locale.getDefault().getLanguage();
		// The file name comes from the language code, for example "de" gives
		// LorriviaStrings_de.txt.
		String fileLangName = "LorriviaStrings_"+llang+".txt";
		InputStream is =null ;

		AssetManager am = context.getAssets();
		// Try to load the strings file in the language of the system
		try { 
			is = am.open(fileLangName);
		} catch(Exception ex) {
			is = am.open("LorriviaStrings.txt");
		}
		// Reads as UTF-8 regardless of the platform default charset, one list entry per line, in
		// file order.
		InputStreamReader inputreader = new InputStreamReader(is,Charset.forName("UTF-8"));
		BufferedReader bufferedreader = new BufferedReader(inputreader);
		String line;
		try { 
			while ((line = bufferedreader.readLine()) != null) {
				strings.add(line);
			}
		} catch(Exception e) {
			// Keeps only the original exception's text, not the exception itself.
			throw new IOException(e.toString());
		} finally {
			// Closing the underlying stream ends the reader wrappers as well.
			if(is!=null) is.close();
		}
		return strings;

	}
	
	/**
	 * Will check if the strings asset is available in the system language or the default one.
	 * 
	 * @param context The Android Context to obtain the {@link AssetManager} that will search for the asset needed.
	 * 
	 * @return True when an asset file is available.
	 * @throws LorriviaException When no strings asset file is available.
	 */
	private static boolean checkAssetsAvailable(Context context) throws LorriviaException {
		// Either returns true or throws, so callers rely on the exception rather than the value.
		boolean result = true;
		
		// Uses the same file name rule and fallback as loadLorriviaStrings, so the check and the
		// later lookups look at the same files.
		String llang = Locale.getDefault().getLanguage();
		String fileLangName = "LorriviaStrings_"+llang+".txt";

		AssetManager am = context.getAssets();
		// Try to open the string file for the language of the system
		try { 
			am.open(fileLangName);
		} catch(IOException ex) {
			try {
				//Try to open the default assets file. 
				am.open("LorriviaStrings.txt");
			} catch(IOException ex2) {
				// Only the default-file failure is attached as the cause; the message is empty.
				throw new LorriviaException(LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ASSETS_NOT_FOUND_CODE,
						LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ASSETS_NOT_FOUND_DESC,
						"", ex2 );
			}
		} 
		return result;
	}

	private static String match(String key, ArrayList<String> strings) {

		// Group 2 is the value with surrounding spaces trimmed, for example key LORRIVIA_TITLE on
		// line "LORRIVIA_TITLE=  Hello " gives "Hello". The \b stops a match inside
		// MY_LORRIVIA_TITLE=..., and the "=" right after the key stops a match on a longer key.
		String pattern = "\\b(%s)=\\s*(.+?)\\s*$";
		// The key is substituted as plain text into the pattern; the locale has no effect on a %s
		// argument.
		pattern = String.format(Locale.getDefault(), pattern, key);
		Pattern r = Pattern.compile(pattern);
		// Now create matcher object.
		for (String line : strings ) {
			Matcher m = r.matcher(line);
			if (m.find( )) {
				return m.group(2);
			}
		}
		return null;
	}

	static String getString(Context context, String key) {
		// Loads and scans the whole file on every call. Any failure, including both asset files
		// missing, prints the stack trace and yields null.
		try {
			return match(key, loadLorriviaStrings(context));
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Validation log logger...
	 * 
	 * @param message Message to log on the console with severity level as Debug
	 */
	public static void logDebug(String message){
		if(isDebugLog()){
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Error validation logger...
	 * 
	 * @param message Message to log on the console with severity level as Error
	 */
	public static void logError(String message){
		//Always error logging will be shown...
		Log.e(TAG, message);
	}
	
	
	/**
	 * Warning log logger...
	 * 
	 * @param message Message to log on the console with severity level as Warning
	 */
	public static void logWarn(String message){
		// Gated by the same flag as debug output, unlike logError.
		if(isDebugLog()){
			Log.w(TAG, message);
		}
	}
	
	/**
	 * Check is the SDK is running in debug mode, or not.
	 * 
	 * @return	True if set to true, FALSE otherwise.
	 */
	public static boolean isDebugLog(){
		return debug;
	}
	
	/**
	 * Sets the debug mode of the SDK.
	 * 
	 * @param debug Value to set to a global variable use for define logging messages level.
	 */
	public static void setDebugLog(boolean debug){
		LorriviaDrm.debug = debug;
		// Switches Logger as well, so Logger and this class's own logging follow the same flag.
		Logger.setDebugMode(debug?Logger.DebugMode.ON:Logger.DebugMode.OFF);
	}
	
}
