package giftserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's reward gift server, which cannot be had here: HTTPS on 127.0.0.1 port
 * 20400 with the key that the build makes for gift-server.example (system properties
 * gift-server.keystore and gift-server.password). It answers 200 to a POST on either gift path, and
 * keeps and prints each request's path and the JSON that its MSG field carries (base64, gzip).
 */
public class GiftServer
{
    /** Each request received, as its path, a space and the JSON it carried. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public GiftServer() throws Exception
    {
        char[] password = System.getProperty("gift-server.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gift-server.keystore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 20400), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/RewardGift.aspx", this::answer);
        server.createContext("/RewardSystemGift.aspx", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod()) && body.startsWith("MSG="))
        {
            byte[] zipped = Base64.getMimeDecoder().decode(body.substring("MSG=".length()));
            try (InputStream json = new GZIPInputStream(new ByteArrayInputStream(zipped)))
            {
                String request = exchange.getRequestURI().getPath() + " " + new String(json.readAllBytes(), StandardCharsets.UTF_8);
                received.add(request);
                System.out.println("gift server received: " + request);
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public void stop()
    {
        server.stop(0);
    }
}
