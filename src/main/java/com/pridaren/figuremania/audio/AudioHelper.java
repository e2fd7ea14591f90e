/*
 * Loads three short effects into a SoundPool at creation and plays them scaled to the current
 * music volume. Each effect's last stream ID is kept so the effect can be stopped later. Muting
 * starts out true when the music stream volume is zero and afterwards changes only through
 * toggleSound and muteSound. Playback is skipped while muted, but stopping does not check the mute
 * flag.
 */
package com.pridaren.figuremania.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.pridaren.figuremania.R;

import java.util.HashMap;

/**
 * Application-wide singleton used for audio effects management
 */
public class AudioHelper {

    private Context context = null;

    private static AudioHelper instance = null;

    private HashMap<Sounds, Integer> soundsMap;

    /**
     * The stream ID that play returned for each sound; stop takes these, not sample IDs.
     */
    private HashMap<Sounds, Integer> streamsMap = new HashMap<Sounds, Integer>();

    private SoundPool soundPool = null;

    private AudioManager audioManager;

    private boolean isSoundMuted = false;


    private AudioHelper(Context context) {
        this.context = context;
        initAudio();
    }

    public static AudioHelper getInstance(Context context) {
        if(instance == null) {
            instance = new AudioHelper(context);
        }
        return instance;
    }

    private void initAudio() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Only one stream at a time, so starting an effect can cut off the one already playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundsMap = new HashMap<Sounds, Integer>();

        // load returns sample IDs and decodes in the background, so a play issued before loading
        // finishes may be silent.
        soundsMap.put(Sounds.SOUND_COUNTDOWN, soundPool.load(context, R.raw.snd_countdown, 1));
        soundsMap.put(Sounds.SOUND_SUCCESS, soundPool.load(context, R.raw.snd_success, 1));
        soundsMap.put(Sounds.SOUND_FAILURE, soundPool.load(context, R.raw.snd_failure, 1));

        isSoundMuted = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0);
    }

    public void playSound(Sounds sound) {
        if(!isSoundMuted()) {
            float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: music volume 7 of a maximum of 15 gives 0.467 on both channels; the
            // returned stream ID replaces any earlier one for this effect.
            float volume = streamVolumeCurrent / streamVolumeMax;
            streamsMap.put(sound, soundPool.play(soundsMap.get(sound), volume, volume, 1, 0, 1f));
        }
    }

    public void stopSound(Sounds sound) {
        if(streamsMap.containsKey(sound)) {
            soundPool.stop(streamsMap.get(sound));
        }
    }

    public void stopAllSounds() {
        Log.d("AudioHelper", "StopAllSounds!");
        // Walks every loaded effect, but stopSound acts only on effects that have been played at
        // least once.
        for(Sounds sound : soundsMap.keySet()) {
            stopSound(sound);
        }
    }

    public void toggleSound() {
        isSoundMuted = !isSoundMuted;
    }

    public void muteSound() {
        isSoundMuted = true;
    }

    public boolean isSoundMuted() {
        return isSoundMuted;
    }

    public AudioManager getManager() {
        return audioManager;
    }

    public enum Sounds {
        SOUND_COUNTDOWN,
        SOUND_SUCCESS,
        SOUND_FAILURE
    }
}
