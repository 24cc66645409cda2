package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the outside speech service, on this machine: GET /speech?lang=&text= answers a
 * plain WAV (8 kHz, 8-bit mono) of a tone that lasts a tenth of a second per letter of the text.
 */
public class SpeechServer {
    private static final int RATE = 8000;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/speech", exchange -> {
            String text = TranslationServer.query(exchange).getOrDefault("text", "");
            int samples = RATE / 10 * Math.max(1, text.trim().length());
            ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                    .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
            for (int i = 0; i < samples; i++) {
                wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE)));
            }
            TranslationServer.answer(exchange, "audio/wav", wav.array());
        });
        server.start();
        return server;
    }
}
