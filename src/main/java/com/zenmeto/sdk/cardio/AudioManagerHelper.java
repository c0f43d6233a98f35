/*
 * Switches the audio system into communication mode for a call, and when the call stops it puts
 * back the earlier mode, speakerphone and microphone-mute settings. start records those three
 * settings in fields before changing anything, and stop writes them back, so each start pairs with
 * one stop. The running flag makes a repeated call of either method do nothing. The chosen output
 * is reported once, synchronously, through the AudioManagerEvents callback.
 */
package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts the device's audio into call mode for the duration of a call (speaker, or the wired headset
 * when one is plugged in) and gives the previous settings back at the end.
 */
public class AudioManagerHelper {

    public enum AudioDevice {SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE}

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphone;
    private boolean savedMicrophoneMute;

    private AudioManagerHelper(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioManagerHelper create(Context context) {
        return new AudioManagerHelper(context);
    }

    /**
     * A second start while running returns here, so the saved fields keep the settings from before
     * the call rather than the call-mode ones.
     */
    public void start(AudioManagerEvents events) {
        if (running) {
            return;
        }
        running = true;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        // With a wired headset plugged in, only the headset is listed. Otherwise the speaker is
        // listed, plus the earpiece on devices with telephony; the earpiece is listed but never
        // selected.
        Set<AudioDevice> available = new HashSet<>();
        boolean wired = audioManager.isWiredHeadsetOn();
        if (wired) {
            available.add(AudioDevice.WIRED_HEADSET);
        } else {
            available.add(AudioDevice.SPEAKER_PHONE);
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                available.add(AudioDevice.EARPIECE);
            }
        }
        AudioDevice selected = wired ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (events != null) {
            events.onAudioDeviceChanged(selected, available);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Restores in the reverse order of start, so the mode changes back last.
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
    }
}
