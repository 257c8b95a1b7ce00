// Stand-in for the vendor audio-routing helper org.rtc.audio.AudioDeviceManager (the AppRTC audio
// manager under another package; no registry serves it). It switches the speaker through the
// platform AudioManager and reports the resulting device to its listener.
package org.rtc.audio;

import android.content.Context;
import android.media.AudioManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AudioDeviceManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    public interface AudioDeviceListener {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private AudioDeviceListener listener;

    private AudioDeviceManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    public void setDeviceListener(AudioDeviceListener listener) {
        this.listener = listener;
        report();
    }

    public void setSpeakerphoneOn(boolean on) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
        report();
    }

    public void release() {
        // Only the listener is dropped; the speaker state stays as last set.
        listener = null;
    }

    private void report() {
        if (listener == null) return;
        AudioDevice selected = audioManager != null && audioManager.isSpeakerphoneOn()
                ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        // Always speaker and earpiece; wired headsets and Bluetooth are never detected, unlike
        // AppRTC's manager.
        Set<AudioDevice> available = new HashSet<>();
        Collections.addAll(available, AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE);
        listener.onAudioDeviceChanged(selected, available);
    }
}
