package com.alibaba.idst.nui;

/**
 * Receives NuiSpeechRecognizer's events; handed in by the caller of initialize.
 */
public interface INativeSpeechRecognizerCallback {

	/**
	 * event is chosen by the native event number used as an ordinal, and result is the native
	 * bytes decoded with the platform charset.
	 */
	void onSpeechRecognizerEventCallback(NuiSpeechRecognizer.SpeechRecognizerEvent event, String result, int code);

	/** Fills buffer with up to len bytes of audio and returns how many; 0 or less ends the audio. */
	int onNuiNeedAudioData(byte[] buffer, int len);

	/**
	 * state comes from the native state number read as an AudioState ordinal.
	 */
	void onNuiAudioStateChanged(Constants.AudioState state);

	void onNuiAudioRMSChanged(float value);

	void onSpeechRecognizerEventTrackerCallback(String tracker);
}
