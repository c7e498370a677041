/*
 * Stand-in for the messaging servlet at SmsClientMidlet.SERVLET_URL (http://messaging.example/s.php),
 * a server that can't be had here. It keeps registered users and their queued messages in memory,
 * speaks the servlet protocol of the MIDlet, and prints on its console what the real servlet would
 * send on as an SMS to a phone that no user has.
 *
 * Start: java stubs/SmsServlet.java [port]   (default 8080; 0 picks a free port; 127.0.0.1 only)
 * The MIDlet reaches it through its JVM's http.proxyHost/http.proxyPort.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsServlet {

	record Message(String from, String name, String text, long created, int conversation) {}

	static class User {
		String hash, phone;
		List<Message> queue = new ArrayList<>();
	}

	static final Map<Integer, User> users = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static int conversations = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SmsServlet::handle);
		server.start();
		System.out.println("SmsServlet listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(answer);
		String refusal;
		synchronized (users) {
			refusal = answer(form, out);
		}
		if (refusal != null) {
			answer.reset();
			out.write(1);
			out.write(refusal.getBytes(StandardCharsets.UTF_8));
		}
		exchange.sendResponseHeaders(200, answer.size());
		exchange.getResponseBody().write(answer.toByteArray());
		exchange.close();
	}

	/** Writes a done answer to out, or returns the text of a refusal. */
	static String answer(Map<String, String> form, DataOutputStream out) throws IOException {
		String action = form.getOrDefault("a", "");
		if (action.equals("r")) {
			User user = new User();
			user.hash = Long.toHexString(random.nextLong());
			do {
				user.phone = "0170" + (1000000 + random.nextInt(9000000));
			} while (findByPhone(user.phone) != null);
			int id = users.size() + 1;
			users.put(id, user);
			System.out.println("registered user " + id + " with phone number " + user.phone);
			out.write(0);
			out.writeInt(id);
			writeField(out, user.hash);
			writeField(out, user.phone);
			return null;
		}
		User user;
		try {
			user = users.get(Integer.parseInt(form.getOrDefault("u", "")));
		} catch (NumberFormatException e) {
			user = null;
		}
		if (user == null || !user.hash.equals(form.get("h"))) {
			return "Unknown user";
		}
		switch (action) {
			case "s": {
				String text = form.get("m");
				if (text == null || text.isEmpty()) {
					return "No text";
				}
				List<String> recipients = new ArrayList<>();
				for (int n = 0; form.containsKey("r" + n); n++) {
					recipients.add(form.get("r" + n));
				}
				if (recipients.isEmpty()) {
					return "No recipient";
				}
				int conversation = form.containsKey("i") ? Integer.parseInt(form.get("i")) : ++conversations;
				for (String number : recipients) {
					User to = findByPhone(number);
					if (to != null) {
						to.queue.add(new Message(user.phone, form.getOrDefault("s", ""), text,
								System.currentTimeMillis(), conversation));
					} else {
						System.out.println("SMS from " + user.phone + " to " + number + ": " + text);
					}
				}
				out.write(0);
				out.writeInt(conversation);
				return null;
			}
			case "p": {
				out.write(0);
				out.writeShort(user.queue.size());
				for (Message m : user.queue) {
					writeField(out, m.from());
					writeField(out, m.name());
					writeField(out, m.text());
					writeField(out, String.valueOf((System.currentTimeMillis() - m.created()) / 1000));
					out.writeInt(m.conversation());
				}
				user.queue.clear();
				return null;
			}
			case "o":
				System.out.println("user " + form.get("u") + " went offline");
				out.write(0);
				return null;
			default:
				return "Unknown request";
		}
	}

	static User findByPhone(String phone) {
		for (User user : users.values()) {
			if (user.phone.equals(phone)) {
				return user;
			}
		}
		return null;
	}

	static void writeField(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeShort(b.length);
		out.write(b);
	}
}
