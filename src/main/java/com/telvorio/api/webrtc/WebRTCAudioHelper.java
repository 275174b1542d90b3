/*
 * Switches the device into voice-call audio for a WebRTC session and restores the previous audio
 * state when the session ends. init saves the current mode, speakerphone and mute settings, takes
 * transient audio focus, sets communication mode and registers this receiver for headset-plug and
 * Bluetooth-headset connection broadcasts. Each broadcast updates a headset or Bluetooth flag, and
 * refreshStatus turns those flags into an output route that drives the speakerphone. Route changes
 * are reported through the ServerLogger passed to init. init must run before close or any
 * broadcast, because both rely on the AudioManager and logger it stores.
 */
package com.telvorio.api.webrtc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.telvorio.api.logging.Log;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebRTCAudioHelper extends BroadcastReceiver {
	public static final String TAG = "WebRTCAudioHelper";
    
    private AudioManager audioManager;
    private boolean isHeadsetOn = false;
    private boolean isBluetoothOn = false;
    
    private boolean isRegistered = false;
    private boolean isInitialized = false;
    
    WeakReference<Activity> weakActivity;
    ErizoClient.ServerLogger serverLogger;
    
    /**
     * Starts as Unknown, and refreshStatus never produces Unknown, so the first refresh after init
     * always counts as a change and sets the speakerphone.
     */
    Status status = Status.Unknown;

    //audio settings saved at init and restored at close
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    
	public boolean isInitialized() {
		return isInitialized;
	}
	
	public void init(Activity activity, ErizoClient.ServerLogger serverLogger) {
		if (Log.isV) Log.v(TAG, "init");
		weakActivity = new WeakReference<>(activity);
		this.serverLogger = serverLogger;
		
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		
		// Captured before anything is changed so that close can put these exact values back.
		savedAudioMode = audioManager.getMode();
		savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
		savedIsMicrophoneMute = audioManager.isMicrophoneMute();
		audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		setMicrophoneMute(false);
		
		// Bluetooth starts from the current A2DP state, while the headset flag stays false until a
		// plug broadcast arrives.
		isBluetoothOn = audioManager.isBluetoothA2dpOn();
		
        activity.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        activity.registerReceiver(this, new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
        isRegistered = true;
        
        isInitialized = true;
        
        // Reset so that a second init after close reapplies the speakerphone even if the route is
        // the same as before.
        status = Status.Unknown;
        refreshStatus();
        
		if (Log.isV) Log.v(TAG, "init: initialized = " + isInitialized + "  registered = " + isRegistered);
	}
	
	public void close(Activity activity) {
		if (Log.isV) Log.v(TAG, "close: initialized = " + isInitialized + "  registered = " + isRegistered);
		// Does nothing unless init has run, so calling close twice has no further effect.
		if(isInitialized) {
			if (isRegistered) {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; that case is ignored so the audio settings below are still restored.
                try {
                	activity.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                }
                isRegistered = false;
            }
			
			//restore the audio settings saved at init
			setSpeakerphoneOn(savedIsSpeakerPhoneOn);
			setMicrophoneMute(savedIsMicrophoneMute);
			audioManager.setMode(savedAudioMode);
			audioManager.abandonAudioFocus(null);
            
            isInitialized = false;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.isV) Log.v(TAG, "Audio intent received: " + intent.getAction());
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            if (intent.hasExtra("state")) {
                // A state of 1 means plugged in, and any other value means unplugged; an intent
                // without the extra leaves the previous flag as it was.
                isHeadsetOn = intent.getIntExtra("state", 0) == 1;
            }
        } else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(intent.getAction())) {
            if (intent.hasExtra("android.bluetooth.profile.extra.STATE")) {
                // Only STATE_CONNECTED counts as on, so the connecting and disconnecting states
                // both clear the flag.
                isBluetoothOn = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0) == android.bluetooth.BluetoothProfile.STATE_CONNECTED;
            }
        }

        refreshStatus();
	}
	
	private void refreshStatus() {
		// Bluetooth takes priority over a wired headset, and the speaker is used only when neither
		// is present; with both connected the result is Bluetooth.
		Status newStatus = isBluetoothOn ? Status.Bluetooth : isHeadsetOn ? Status.Headset : Status.Speaker;
		
		setStatus(newStatus);
	}
	
	private void setStatus(Status newStatus) {
		// Repeated broadcasts that resolve to the same route neither touch the speakerphone nor
		// send another log line.
		if(newStatus != status) {
			if (Log.isV) Log.v(TAG, "Changing audio state: " + newStatus);
			switch(newStatus) {
			case Speaker:
				setSpeakerphoneOn(true);
				break;
			case Bluetooth:
			case Headset:
				setSpeakerphoneOn(false);
				break;
			case Unknown:
				break;
			}
			status = newStatus;
			serverLogger.log("Audio method changed: " + status);
		}
	}
	
	private void setSpeakerphoneOn(boolean setEnabled) {
		if (Log.isV) Log.v(TAG, "Changing speaker phone: now = " + audioManager.isSpeakerphoneOn() + "  want = " + setEnabled);
		audioManager.setSpeakerphoneOn(setEnabled);
	}

	private void setMicrophoneMute(boolean setEnabled) {
		if (Log.isV) Log.v(TAG, "Changing mic mute: now = " + audioManager.isMicrophoneMute() + "  want = " + setEnabled);
		audioManager.setMicrophoneMute(setEnabled);
	}

	enum Status {
		Bluetooth,
		Headset,
		Speaker,
		Unknown
	}
}
