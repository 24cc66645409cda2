package dordelin.alldict.com.base.util.api;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Fetches the spoken audio of a text from the speech service over HTTP. Its address is the system
 * property ptes.speech.url, or this machine's port 8092 by default.
 */
public class RequestEncoder {
    /**
     * The audio bytes, or null when the service gives none or cannot be reached.
     */
    public static byte[] encode(String langCode, String text) {
        try {
            byte[] audio = TranslationClient.fetch(System.getProperty("ptes.speech.url", "http://localhost:8092/speech") +
                    "?lang=" + langCode + "&text=" + URLEncoder.encode(text, "UTF-8"));
            return audio.length > 0 ? audio : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
