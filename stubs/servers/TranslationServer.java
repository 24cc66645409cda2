package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside translation service, on this machine: GET /translate?source=&target=&q=
 * answers the text translated word by word from a small Portuguese-Spanish glossary, either way;
 * words it does not know stay as they are.
 */
public class TranslationServer {
    private static final String[] GLOSSARY = {
            "o", "el", "a", "la", "os", "los", "as", "las", "um", "un", "uma", "una", "e", "y", "não", "no",
            "sim", "sí", "olá", "hola", "obrigado", "gracias", "bom", "bueno", "dia", "día", "noite", "noche",
            "casa", "casa", "água", "agua", "livro", "libro", "cão", "perro", "gato", "gato", "cidade", "ciudad",
            "amigo", "amigo", "eu", "yo", "tenho", "tengo", "quero", "quiero", "comer", "comer", "pão", "pan",
            "leite", "leche", "grande", "grande", "pequeno", "pequeño", "rua", "calle", "carro", "coche",
            "obrigada", "gracias", "escola", "escuela", "família", "familia", "trabalho", "trabajo"};
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    public static HttpServer start(int port) throws IOException {
        Map<String, String> ptToEs = new HashMap<>();
        Map<String, String> esToPt = new HashMap<>();
        for (int i = 0; i < GLOSSARY.length; i += 2) {
            ptToEs.put(GLOSSARY[i], GLOSSARY[i + 1]);
            esToPt.putIfAbsent(GLOSSARY[i + 1], GLOSSARY[i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/translate", exchange -> {
            Map<String, String> query = query(exchange);
            Map<String, String> glossary = "es".equals(query.get("source")) ? esToPt : ptToEs;
            Matcher matcher = WORD.matcher(query.getOrDefault("q", ""));
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                String word = matcher.group();
                String translated = glossary.getOrDefault(word.toLowerCase(), word);
                if (Character.isUpperCase(word.charAt(0))) {
                    translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
                }
                matcher.appendReplacement(out, Matcher.quoteReplacement(translated));
            }
            matcher.appendTail(out);
            answer(exchange, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
