/*
 * Plays game sound effects from one static SoundPool shared by all callers. loadSounds builds the
 * pool and stores a load ID for each slot of soundResIds, so callers pass the slot index.
 * ensureLoaded rebuilds the pool and rereads the volume and sound setting when the ID arrays are
 * missing. Playback stays off until initVolume has read the sound setting, and release frees the
 * pool.
 */
package com.velnovik.pokertpv;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundManager {
    private static SoundPool soundPool; // サウンドプレーヤーインスタンス保持
    private static AudioAttributes audioAttributes;
    // サウンドID
    private static int[] soundIds;
    // 音量設定保持　リセット後の再生可能フラグ
    private static Boolean soundEnabled = false, loaded = false;
    private static float volume = 0.5f;

    // サウンドIDの管理とメモリ解放に使います。
    private static final int[] soundResIds = {
            -1,
            R.raw.se_button,
            R.raw.se_deal1,
            R.raw.se_deal2,
            R.raw.se_deal3,
            R.raw.se_deal4,
            R.raw.se_deal5,
            R.raw.se_lose1,
            R.raw.se_win7,
            R.raw.se_bet7,
            R.raw.se_held2,
            R.raw.se_pay8,
            R.raw.se_hand2,
            R.raw.se_pay8_1,
            -1,
            R.raw.se_pushed1,
            R.raw.se_deler_open6,
            R.raw.se_cancel1,
            R.raw.se_dialog2};

    // サウンド読み込み
    public SoundManager(Context context) {
        loadSounds(context);
    }

    /**
     * Reloads only when either ID array is null, and also calls initVolume, so context must be an
     * Activity here.
     */
    static void ensureLoaded(Context context) {
        if (SoundManager.soundIds == null || soundIdCopy == null) {
            SoundManager.loaded = false;
            loadSounds(context);
            initVolume(context);
        }
    }

    // 音を再生します
    static void playSound(Context context, int index) {
        if (!soundEnabled) return;
        ensureLoaded(context);
        // index must be 0..18; slots holding -1, the placeholders and failed loads, are skipped.
        if (SoundManager.soundIds[index] > -1) {
            try {
                soundPool.play(SoundManager.soundIds[index], volume, volume, 1, 0, 1f);
            } catch (NullPointerException e) {}
        }
    }

    public static boolean isLoaded() { return loaded; }

    // sound poolの解放
    static void release() {
        loaded = false;
        if (soundPool != null) {
            // Unloads only slots with a positive resource ID, the same slots loadSounds loaded.
            for (int i = 0; i < soundResIds.length; i++) {
                if (soundResIds[i] > 0) {
                    try {
                        soundPool.unload(soundIds[i]);
                    } catch (NullPointerException e) {
                    }
                }
            }
            soundPool.release();
            soundPool = null;
        }
    }

    // 音量設定
    static void initVolume(Context context) {
        // The cast requires an Activity context.
        AudioManager audioManager = (AudioManager) ((Activity) context).getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            float ls = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float v = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // From Lollipop on, the volume is the stream fraction, so level 6 of max 15 gives 0.4;
            // earlier versions use the raw level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                volume = v / ls;
            } else {
                volume = v;
            }
        }
        soundEnabled = AppSettings.isSoundsEnabled(context);
    }

    /**
     * Uses the same gating and lookup as playSound, but at zero left and right volume.
     */
    static void playSilent(Context context, int index) {
        if (!soundEnabled) return;
        ensureLoaded(context);
        if (SoundManager.soundIds[index] > -1) {
            try {
                soundPool.play(SoundManager.soundIds[index], 0, 0, 1, 0, 1f);
            } catch (NullPointerException e) {}
        }
    }

    // soundId補充
    private static int[] soundIdCopy;
    // サウンドIDより音源ファイルを読み込み有効データとして管理バッファにセット
    private static void loadSounds(Context context) {
        // Before Lollipop the legacy constructor uses 8 streams on the music stream; newer
        // versions mark playback as game sonification and allow up to 12 streams.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        } else {
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(12).build();
        }
        soundIds = new int[soundResIds.length];
        soundIdCopy = new int[soundResIds.length];
        for (int i = 0; i < soundResIds.length; i++) {
            // Positive entries are loaded, -1 placeholders are copied through so playback skips
            // them, and a load that throws is stored as -1.
            if (soundResIds[i] > 0) {
                try {
                    soundIds[i] = soundPool.load(context, soundResIds[i], 1);
                } catch (NullPointerException e) {
                    soundIds[i] = -1;
                }
            } else {
                soundIds[i] = soundResIds[i];
            }
            // soundIdCopy mirrors soundIds, and ensureLoaded checks that it exists.
            soundIdCopy[i] = soundIds[i];
        }
        loaded = true;
    }
}
