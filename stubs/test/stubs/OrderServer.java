/*
 * Replacement for the game's order server (not on this machine), for the example and the tests.
 * It keeps its orders in memory and answers HttpGetUtil's and PayConsumeWTOrder's requests on a
 * free loopback port; start() points the JVM's standard http.proxyHost/http.proxyPort at it, so
 * HttpGetUtil.ORDER_URL stays as it is.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderServer {
	public static class Order {
		public String oid, prepayId, userId, gameCode, productId, productName;
		public int price;
		public volatile boolean consumed;
	}

	public final List<Order> orders = new CopyOnWriteArrayList<>();
	private final String appId, partnerId, apiKey;
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	public OrderServer(String appId, String partnerId, String apiKey) {
		this.appId = appId;
		this.partnerId = partnerId;
		this.apiKey = apiKey;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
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
