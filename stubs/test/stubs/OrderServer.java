/*
 * Replacement for the game's order server (not on this machine), for the example and the tests.
 * It keeps its orders in memory and answers HttpGetUtil's and PayConsumeWTOrder's requests over
 * HTTPS on a free loopback port, with a self-signed certificate for ORDER_URL's host that keytool
 * makes once and the JVM's HTTPS then trusts. start() points the JVM's standard
 * https.proxyHost/https.proxyPort at a tunnel to it, so HttpGetUtil.ORDER_URL stays as it is.
 */
package stubs;

import com.ixvotec.sdk.wechat.HttpGetUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each HTTPS request by path: make_order records a new order and answers code 0 with signed
 * pay data plus the order's oid, while operation key 11 lists the user's unconsumed orders for
 * that game and key 12 marks the matching oid consumed, answering -1 when no order matches. A
 * price of zero or less, an unknown key or any thrown exception, such as a missing field or bad
 * JSON, answers code 2; other paths get 404. handle is synchronized, so requests are served one at
 * a time, and oids are the current milliseconds times 1000 plus the order count.
 */
public class OrderServer {
	public static class Order {
		public String oid, prepayId, userId, gameCode, productId, productName;
		public int price;
		public volatile boolean consumed;
	}

	public final List<Order> orders = new CopyOnWriteArrayList<>();
	private final String appId, partnerId, apiKey;
	private final SecureRandom random = new SecureRandom();
	private static SSLContext tls;
	private HttpsServer server;
	private ServerSocket tunnel;

	public OrderServer(String appId, String partnerId, String apiKey) {
		this.appId = appId;
		this.partnerId = partnerId;
		this.apiKey = apiKey;
	}

	public void start() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", this::handle);
		server.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(this::tunnel).start();
		System.setProperty("https.proxyHost", tunnel.getInetAddress().getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	public void stop() throws IOException {
		server.stop(0);
		tunnel.close();
	}

	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			String host = new URL(HttpGetUtil.ORDER_URL).getHost();
			File store = File.createTempFile("orderserver", ".p12");
			store.delete();
			store.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass",
					"changeit", "-alias", "order", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext",
					"SAN=dns:" + host).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "changeit".toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		}
		return tls;
	}

	/** Answers each CONNECT, then pipes the client's bytes to the HTTPS server and back. */
	private void tunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0;) {
					last = last << 8 | b;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
				Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				pipe(in, upstream, client);
				pipe(upstream.getInputStream(), client, upstream);
			} catch (IOException e) {
				// closed by stop(), or a client gone
			}
		}
	}

	private static void pipe(InputStream from, Socket to, Socket other) {
		new Thread(() -> {
			try {
				from.transferTo(to.getOutputStream());
			} catch (IOException e) {
				// either side closed
			} finally {
				try {
					to.close();
					other.close();
				} catch (IOException e) {
				}
			}
		}).start();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject answer;
		try {
			if (path.equals("/api/pay/wx/make_order")) {
				answer = makeOrder(query);
			} else if (path.equals("/api/operation")) {
				answer = operation(query.get("key"), new JSONObject(query.get("content")));
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		} catch (Exception e) {
			answer = code(2);
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject makeOrder(Map<String, String> query) throws Exception {
		Order order = new Order();
		order.userId = required(query, "socialId");
		order.gameCode = required(query, "gameCode");
		order.productId = required(query, "productId");
		order.productName = required(query, "productName");
		order.price = Integer.parseInt(query.get("price"));
		if (order.price <= 0) {
			return code(2);
		}
		order.oid = String.valueOf(System.currentTimeMillis() * 1000 + orders.size());
		order.prepayId = "wx" + hex(16);
		JSONObject data = new JSONObject().put("appid", appId).put("partnerid", partnerId)
				.put("prepayid", order.prepayId).put("noncestr", hex(16))
				.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
				.put("package", "Sign=WXPay");
		// WeChat Pay's app-pay signature: MD5 of key=value pairs sorted by key, then &key=API key
		StringBuilder signed = new StringBuilder();
		TreeSet<String> keys = new TreeSet<>();
		data.keys().forEachRemaining(keys::add);
		for (String key : keys) {
			signed.append(key).append('=').append(data.getString(key)).append('&');
		}
		signed.append("key=").append(apiKey);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes("UTF-8"));
		data.put("sign", hex(md5).toUpperCase()).put("oid", order.oid);
		orders.add(order);
		return code(0).put("data", data);
	}

	private JSONObject operation(String key, JSONObject content) throws Exception {
		String userId = content.getString("userId");
		String gameCode = content.getString("gameCode");
		if ("11".equals(key)) {
			JSONArray open = new JSONArray();
			for (Order order : orders) {
				if (!order.consumed && order.userId.equals(userId) && order.gameCode.equals(gameCode)) {
					open.put(new JSONObject().put("oid", order.oid).put("productId", order.productId)
							.put("productName", order.productName).put("price", order.price));
				}
			}
			return code(0).put("data", open);
		} else if ("12".equals(key)) {
			for (Order order : orders) {
				if (order.oid.equals(content.getString("orderId")) && order.userId.equals(userId)
						&& order.gameCode.equals(gameCode)) {
					order.consumed = true;
					return code(0);
				}
			}
			return code(-1);
		}
		return code(2);
	}

	private static JSONObject code(int code) {
		return new JSONObject(Collections.singletonMap("code", code));
	}

	private static String required(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(name);
		}
		return value;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}
}
