package dordelin.alldict.com.base.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays the audio that the speech service sent, one clip at a time.
 */
public class ServiceClient {
    private static ServiceClient instance;
    private final File audioFile;
    private MediaPlayer player;

    private ServiceClient(Context context) {
        audioFile = new File(context.getApplicationContext().getCacheDir(), "speech.wav");
    }

    public static ServiceClient getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceClient(context);
        }
        return instance;
    }

    /**
     * Stops what is playing and plays the given audio; null plays nothing.
     */
    public synchronized void send(byte[] audio) {
        release();
        if (audio == null) {
            return;
        }
        try {
            try (FileOutputStream out = new FileOutputStream(audioFile)) {
                out.write(audio);
            }
            player = new MediaPlayer();
            player.setDataSource(audioFile.getPath());
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    public synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
