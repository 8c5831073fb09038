/*
 * Replacement for the app's API server, which can't be had here: a small in-memory server on
 * 127.0.0.1 that answers the calls the app makes, with the lists and messages of a data file
 * (see example-data.json beside it). Every answer is a JSON object with ts, result (0 ok, 101 need
 * login, others errors), error, and list or value.
 * Run: java apiserver.ApiServer DATA_FILE [PORT]; the app then uses http://127.0.0.1:PORT/v1/.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {
	public static final int NEED_LOGIN = 101, UNKNOWN_LIST = 2001, WRONG_PASSWORD = 2002, NOT_SUBSCRIBED = 2003,
			ALREADY_SUBSCRIBED = 2011, UNKNOWN_CALL = 1000;

	/** The data file's "lists" (each may hold a "password") and "warnapps"; changes show at once. */
	public final JSONObject data;
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, Device> sessions = new HashMap<String, Device>();
	private HttpServer server;

	public static class Device {
		public String iddevice, uuid, alias, email;
		public Set<String> lists = new HashSet<String>();
		public Set<String> read = new HashSet<String>(), received = new HashSet<String>();
	}

	public ApiServer(JSONObject data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		ApiServer s = new ApiServer(new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8")));
		s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("API server on http://127.0.0.1:" + s.server.getAddress().getPort() + "/v1/");
	}

	public void start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** What the server knows of a device: its lists, and the messages it has read or received. */
	public synchronized Device device(String iddevice) {
		return devices.get(iddevice);
	}

	@Override
	public synchronized void handle(HttpExchange ex) {
		JSONObject answer;
		try {
			String[] p = ex.getRequestURI().getRawPath().substring("/v1/".length()).split("/", -1);
			for (int i = 0; i < p.length; i++)
				p[i] = URLDecoder.decode(p[i], "UTF-8");
			answer = answer(p, form(ex.getRequestBody()));
		} catch (Exception e) {
			answer = error(UNKNOWN_CALL, String.valueOf(e));
		}
		try {
			answer.put("ts", System.currentTimeMillis() / 1000);
			byte[] body = answer.toString().getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		} catch (Exception e) {
			ex.close();
		}
	}

	private JSONObject answer(String[] p, Map<String, String> form) throws JSONException {
		String call = p[0] + "/" + p[1];
		if (call.equals("device/init"))
			return init(form);
		if (call.equals("list/get")) {
			JSONObject list = findList(p[2]);
			return list == null ? error(UNKNOWN_LIST, "Unknown list") : ok().put("value", listJSON(list));
		}
		if (call.equals("lists/get"))
			return searchLists(p[2], Integer.parseInt(p[4]), Integer.parseInt(p[5]));

		Device d = sessions.get(p[p.length - 1]);
		if (d == null)
			return error(NEED_LOGIN, "Need login");
		if (call.equals("device/lists")) {
			JSONArray lists = new JSONArray();
			for (int i = 0; i < array("lists").length(); i++)
				if (d.lists.contains(array("lists").getJSONObject(i).getString("idlist")))
					lists.put(listJSON(array("lists").getJSONObject(i)));
			return ok().put("list", lists);
		}
		if (call.equals("device/notifyread") || call.equals("device/notifyreceived")) {
			(call.equals("device/notifyread") ? d.read : d.received).add(p[2]);
			return ok();
		}
		JSONObject list = findList(p[2]);
		if (list == null)
			return error(UNKNOWN_LIST, "Unknown list");
		String idlist = list.getString("idlist");
		if (call.equals("device/subscribe")) {
			if (list.optString("list_state").equalsIgnoreCase("PRIVATE")
					&& !list.optString("password").equals(form.get("list_password")))
				return error(WRONG_PASSWORD, "Wrong password");
			if (!d.lists.add(idlist))
				return error(ALREADY_SUBSCRIBED, "Already subscribed");
			return ok();
		}
		if (!d.lists.contains(idlist))
			return error(NOT_SUBSCRIBED, "Not subscribed");
		if (call.equals("device/unsubscribe")) {
			d.lists.remove(idlist);
			return ok();
		}
		if (call.equals("warnapps/list")) {
			JSONArray warnapps = new JSONArray();
			for (int i = 0; i < array("warnapps").length(); i++)
				if (array("warnapps").getJSONObject(i).getString("idlist").equals(idlist))
					warnapps.put(array("warnapps").getJSONObject(i));
			return ok().put("list", warnapps);
		}
		return error(UNKNOWN_CALL, "Unknown call " + call);
	}

	/** Knows the device again by its iddevice, else by its uuid, else makes a new one. */
	private JSONObject init(Map<String, String> form) throws JSONException {
		Device d = devices.get(form.get("iddevice"));
		for (Device known : devices.values())
			if (d == null && known.uuid.equals(form.get("uuid")))
				d = known;
		if (d == null) {
			d = new Device();
			d.iddevice = "D" + (devices.size() + 1);
			devices.put(d.iddevice, d);
		}
		d.uuid = form.get("uuid");
		d.alias = form.get("alias");
		d.email = form.get("email");
		String session = UUID.randomUUID().toString();
		sessions.put(session, d);
		return ok().put("value", new JSONObject().put("session", session).put("iddevice", d.iddevice));
	}

	private JSONObject searchLists(String text, int from, int count) throws JSONException {
		JSONArray found = new JSONArray();
		String t = text.toLowerCase();
		for (int i = 0; i < array("lists").length(); i++) {
			JSONObject l = array("lists").getJSONObject(i);
			if (t.equals("*") || l.getString("listname").toLowerCase().contains(t)
					|| l.optString("alias").toLowerCase().contains(t))
				found.put(listJSON(l));
		}
		JSONArray page = new JSONArray();
		for (int i = from; i < found.length() && page.length() < count; i++)
			page.put(found.get(i));
		return ok().put("list", page);
	}

	/** A list found by its id or, without regard to case, by its name. */
	private JSONObject findList(String key) throws JSONException {
		for (int i = 0; i < array("lists").length(); i++) {
			JSONObject l = array("lists").getJSONObject(i);
			if (l.getString("idlist").equals(key) || l.getString("listname").equalsIgnoreCase(key))
				return l;
		}
		return null;
	}

	/** The list as the API gives it: no password, and its counts and last message worked out. */
	private JSONObject listJSON(JSONObject l) throws JSONException {
		JSONObject j = new JSONObject(l.toString());
		j.remove("password");
		String idlist = l.getString("idlist");
		int subscribers = 0, count = 0;
		for (Device d : devices.values())
			if (d.lists.contains(idlist))
				subscribers++;
		for (int i = 0; i < array("warnapps").length(); i++) {
			JSONObject w = array("warnapps").getJSONObject(i);
			if (w.getString("idlist").equals(idlist)) {
				count++;
				if (w.getLong("createdts") >= j.optLong("lastwts"))
					j.put("lastwid", w.getLong("idwarnapp")).put("lastwtitle", w.getString("title")).put("lastwts", w.getLong("createdts"));
			}
		}
		return j.put("subscribers", subscribers).put("warnapps", count);
	}

	private JSONArray array(String name) throws JSONException {
		return data.getJSONArray(name);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", 0);
	}

	private static JSONObject error(int result, String text) {
		try {
			return new JSONObject().put("result", result).put("error", text);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
