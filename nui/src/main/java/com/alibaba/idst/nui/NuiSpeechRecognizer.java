/*
 * Wraps a native speech recognizer from the speech_recognizer_jni library, holding one native
 * handle per instance and passing each public operation to a matching native function. Each
 * operation first checks that the library loaded and that a handle exists. Native code calls back
 * into the private underscore methods, which drop events tagged with another handle and relay the
 * rest to the callback stored by initialize. Public methods are synchronized on the instance, so
 * calls and handle resets don't interleave.
 */
package com.alibaba.idst.nui;

import android.util.Log;

public class NuiSpeechRecognizer {

	private static final String TAG = "SpeechRecognizer_JAVA";

	/**
	 * Native code sends events as ints that are turned into constants by ordinal, so the order
	 * here must match the native numbering; for example, event 4 becomes
	 * SR_EVENT_ASR_PARTIAL_RESULT.
	 */
	public enum SpeechRecognizerEvent {
		SR_EVENT_VAD_START,
		SR_EVENT_VAD_TIMEOUT,
		SR_EVENT_VAD_END,
		SR_EVENT_SESSION_START,
		SR_EVENT_ASR_PARTIAL_RESULT,
		SR_EVENT_ASR_RESULT,
		NuiSpeechRecognizer,
		SR_EVENT_ASR_ERROR,
		SR_EVENT_ATTR_RESULT,
		SR_EVENT_MIC_ERROR
	}
    
	/**
	 * Only the static block sets this. While it is false, every operation returns -9999 and the
	 * constructor leaves the handle at 0.
	 */
	private static boolean soLoadedInThisClassLoader = false;
	
	private boolean mInit = false;

	private INativeSpeechRecognizerCallback callback;

	/**
	 * Zero means no native recognizer exists. release resets it to 0, and CheckHandle creates a
	 * new one on the next call.
	 */
	private long speech_recognizer_handle = 0;

	
	static { 
		Log.i(TAG, "load library speechrecognizer");
		try{
			System.loadLibrary("speech_recognizer_jni");
			soLoadedInThisClassLoader = true;
			Log.i(TAG, "load library succeeded");
		}catch (Throwable t) {
			Log.e(TAG, "load library failed, " + t);
		}
		Log.i(TAG, "load library speechrecognizer done");
	}
	
	/**
	 * Returns -9999 when the library is missing. Otherwise it lazily creates a handle if none
	 * exists and returns 0, so callers can pass speech_recognizer_handle straight to native code.
	 */
	private synchronized int CheckHandle() {
		if (false == soLoadedInThisClassLoader) { 
			Log.e(TAG, "library is not loaded");
			return -9999;
		}

		// 第一次用到此JNI类的时候getHandle,后续就一直有效
		if (0 == speech_recognizer_handle) {
			speech_recognizer_handle = native_get_new_speech_recognizer();
		}

		return 0;
	}

	public NuiSpeechRecognizer() { 
		if (false == soLoadedInThisClassLoader) { 
			Log.e(TAG, "library is not loaded");
			return;
		}

		speech_recognizer_handle = native_get_new_speech_recognizer();

		Log.i(TAG, "speech_recognizer_handle = " + speech_recognizer_handle);
	}

	@Override  
    protected void finalize() {  
    	release();  
    } 

	/**
	 * The callback is stored before the handle check, so it is kept even if this returns -9999.
	 * The log level is converted to the native int form through Constants.
	 */
	public synchronized int initialize(INativeSpeechRecognizerCallback cb, String parameters, Constants.LogLevel logLevel, boolean isSaveLog) {
		callback = cb;
		
		int ret = CheckHandle();
		if (0 != ret) {
			return ret;
		}
		return native_speech_recognizer_init(speech_recognizer_handle, parameters, Constants.LogLevel.toInt(logLevel), isSaveLog);
	}

	public synchronized int setParams(String parameters) {
		int ret = CheckHandle();
		if (0 != ret) {
			return ret;
		}
		return native_speech_recognizer_set_params(speech_recognizer_handle, parameters);
	}

	public synchronized int updateAudio(byte[] data, int size) {
		int ret = CheckHandle();
		if (0 != ret) {
			return ret;
		}
		return native_speech_recognizer_update_audio(speech_recognizer_handle, data, size);
	}

	public synchronized int start(String parameters) {
		int ret = CheckHandle();
		if (0 != ret) {
			return ret;
		}
		return native_speech_recognizer_start(speech_recognizer_handle, parameters);
	}

	public synchronized int stop() {
		int ret = CheckHandle();
		if (0 != ret) {
			return ret;
		}
		return native_speech_recognizer_stop(speech_recognizer_handle);
	}

	public synchronized int cancel() {
		int ret = CheckHandle();
		if (0 != ret) {
			return ret;
		}
		return native_speech_recognizer_cancel(speech_recognizer_handle);
	}

	/**
	 * Clearing the handle after the native release makes later callbacks that carry the old handle
	 * fail the handle filters and get ignored.
	 */
	public synchronized int release() {
		//java的gc会调用 finalize()
		int ret = CheckHandle();
		if (0 != ret) {
			return ret;
		}
		native_speech_recognizer_release(speech_recognizer_handle);
		speech_recognizer_handle = 0;
		return 0;
	}
	
	private native long native_get_new_speech_recognizer();
	
	private native int native_speech_recognizer_init(long engine_handle, String parameters, int logLevel, boolean isSaveLog);
	
	private native int native_speech_recognizer_set_params(long engine_handle, String params);
	
	private native int native_speech_recognizer_update_audio(long engine_handle, byte[] data, int size);
	
	private native int native_speech_recognizer_start(long engine_handle, String parameters);
	
	private native int native_speech_recognizer_stop(long engine_handle);

	private native int native_speech_recognizer_cancel(long engine_handle);

	private native int native_speech_recognizer_release(long engine_handle);

	private native String native_speech_recognizer_get_version();

	//called by JNI, Do not modify.
	private void onSpeechRecognizerEventCallback_(long handle, int event, byte[] result, int code) {

		// Native callbacks can name a handle other than this object's current one, for example
		// after release has reset it. Those events are logged and dropped.
		if( handle != speech_recognizer_handle ){
			Log.i(TAG, "recognizer event callback handle " + handle +  " current obj handle " + speech_recognizer_handle);
			return;
		}

		Log.i(TAG, "event = " + event + " result = " + result + " errcode = " + code);
		if (null != callback) {
			// The event int indexes SpeechRecognizerEvent directly, and the result bytes are
			// decoded with the platform default charset.
			callback.onSpeechRecognizerEventCallback(SpeechRecognizerEvent.values()[event], new String(result), code);		
		}

	}
	
	/**
	 * The callback's return value goes back to native code. Without a callback, -1 is returned
	 * instead.
	 */
	private int onNuiNeedAudioData_(byte[] buffer, int buff_len) {
		if (null != callback) {
			return callback.onNuiNeedAudioData(buffer, buff_len);	
		}
		return -1;
	}

	private void onNuiAudioStateChanged_(int state) {
		Log.i(TAG, "onNuiAudioStateChanged_");
		if (null != callback) {
			// The native state int is used as an ordinal into Constants.AudioState.
			callback.onNuiAudioStateChanged(Constants.AudioState.values()[state]);
		}
	}

	private void onNuiRMSChanged_(float value) {
		if (null != callback) {
			callback.onNuiAudioRMSChanged(value);
		}
	}

	// called by JNI, Do not modify.
	private void onEventTrackerCallback_(long handle, byte[] result){
		// This applies the same handle filter as the recognizer event callback, so tracker data
		// from a stale handle is not delivered.
		if( handle != speech_recognizer_handle ){
			Log.i(TAG, "event track callback handle " + handle +  " current obj handle " + speech_recognizer_handle);
			return;
		}

		Log.i(TAG, "event tracker: " + new String(result));
		if (null != callback) {
			callback.onSpeechRecognizerEventTrackerCallback( new String(result));
		}
	}
}
