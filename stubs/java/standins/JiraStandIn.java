package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Jira, for local runs and tests: only what the agent's HttpTask family calls. A login
 * form (login.jsp) that hands out a session cookie, the createmeta of the projects in a data file,
 * issue creation checked against that createmeta, and comments on the issues it created. Every
 * REST call without the session cookie gets 401. It prints each ticket and comment it takes.
 */
public class JiraStandIn {
	private static final Pattern COMMENT_PATH = Pattern.compile("/rest/api/2/issue/([^/]+)/comment");

	private final String username;
	private final String password;
	private final JSONObject createmeta;
	private final String baseUrl;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	/** Issue key to the fields it was created with. */
	public final Map<String, JSONObject> issues = new ConcurrentHashMap<String, JSONObject>();
	/** Issue key to the bodies of its comments. */
	public final Map<String, List<String>> comments = new ConcurrentHashMap<String, List<String>>();
	public volatile int logins;
	public volatile int createmetaCalls;
	/** While set, every call gets 503, as from a Jira that is down. */
	public volatile boolean unavailable;

	public JiraStandIn(int port, String username, String password, Path createmetaFile) throws IOException {
		this.username = username;
		this.password = password;
		this.createmeta = new JSONObject(Files.readString(createmetaFile));
		this.baseUrl = "http://localhost:" + port + "/";
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher commentPath = COMMENT_PATH.matcher(path);
		try {
			if (unavailable) {
				send(exchange, 503, error("Jira is unavailable."));
			} else if (path.equals("/login.jsp") && method.equals("POST")) {
				login(exchange, form(body));
			} else if (!path.startsWith("/rest/")) {
				send(exchange, 404, error("Not found: " + path));
			} else if (!hasSession(exchange)) {
				send(exchange, 401, error("You are not authenticated."));
			} else if (path.equals("/rest/api/2/issue/createmeta") && method.equals("GET")) {
				createmetaCalls++;
				send(exchange, 200, createmeta(form(exchange.getRequestURI().getRawQuery())));
			} else if (path.equals("/rest/api/2/issue") && method.equals("POST")) {
				createIssue(exchange, new JSONObject(body).getJSONObject("fields"));
			} else if (commentPath.matches() && method.equals("POST")) {
				comment(exchange, commentPath.group(1), new JSONObject(body).getString("body"));
			} else {
				send(exchange, 404, error("Not found: " + method + " " + path));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, error("Bad request: " + e.getMessage()));
		}
	}

	private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
		if (!username.equals(form.get("os_username")) || !password.equals(form.get("os_password"))) {
			send(exchange, 401, error("Login failed."));
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		logins++;
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		send(exchange, 200, new JSONObject().put("user", username));
	}

	private boolean hasSession(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.contains(pair[1])) {
					return true;
				}
			}
		}
		return false;
	}

	/** The projects named by projectKeys, with the issue types named by issuetypeNames. */
	private JSONObject createmeta(Map<String, String> query) {
		// With no projectKeys, the split gives [""], so no project matches and the answer lists
		// none. Jira's createmeta instead returns every project the user may create issues in.
		List<String> projectKeys = List.of(query.getOrDefault("projectKeys", "").split(","));
		List<String> issuetypeNames = List.of(query.getOrDefault("issuetypeNames", "").split(","));
		boolean withFields = query.getOrDefault("expand", "").contains("projects.issuetypes.fields");
		JSONArray projects = new JSONArray();
		for (Object p : createmeta.getJSONArray("projects")) {
			JSONObject project = new JSONObject(p.toString());
			if (!projectKeys.contains(project.getString("key"))) {
				continue;
			}
			JSONArray issuetypes = new JSONArray();
			for (Object t : project.getJSONArray("issuetypes")) {
				JSONObject issuetype = (JSONObject) t;
				if (issuetypeNames.contains(issuetype.getString("name"))) {
					if (!withFields) {
						issuetype.remove("fields");
					}
					issuetypes.put(issuetype);
				}
			}
			projects.put(project.put("issuetypes", issuetypes));
		}
		return new JSONObject().put("projects", projects);
	}

	private void createIssue(HttpExchange exchange, JSONObject fields) throws IOException {
		JSONObject project = null;
		for (Object p : createmeta.getJSONArray("projects")) {
			if (((JSONObject) p).getString("key").equals(fields.getJSONObject("project").getString("key"))) {
				project = (JSONObject) p;
			}
		}
		if (project == null) {
			send(exchange, 400, error("project: valid project is required"));
			return;
		}
		JSONObject meta = null;
		for (Object t : project.getJSONArray("issuetypes")) {
			if (((JSONObject) t).getString("name").equals(fields.getJSONObject("issuetype").getString("name"))) {
				meta = ((JSONObject) t).getJSONObject("fields");
			}
		}
		if (meta == null) {
			send(exchange, 400, error("issuetype: valid issue type is required"));
			return;
		}
		for (String fieldId : fields.keySet()) {
			String problem = checkField(meta, fieldId, fields.get(fieldId));
			if (problem != null) {
				send(exchange, 400, error(fieldId + ": " + problem));
				return;
			}
		}
		// Keys number issues across all projects, so a second project's first issue would not get
		// 1 as it would in Jira.
		String key = project.getString("key") + "-" + (issues.size() + 1);
		issues.put(key, fields);
		comments.put(key, new CopyOnWriteArrayList<String>());
		System.out.println("[Jira stand-in] Ticket " + key + ": " + fields.toString(2));
		send(exchange, 201, new JSONObject().put("id", String.valueOf(issues.size())).put("key", key)
				.put("self", baseUrl + "rest/api/2/issue/" + key));
	}

	/** Null when the value suits the field; an option is given by id and must be an allowed one. */
	private String checkField(JSONObject meta, String fieldId, Object value) {
		// Only fields that are sent are checked. A required field that is left out is not refused
		// here, as Jira would refuse it.
		if (!meta.has(fieldId)) {
			return "Field cannot be set. It is not on the appropriate screen, or unknown.";
		}
		JSONObject field = meta.getJSONObject(fieldId);
		if (!field.has("allowedValues") || fieldId.equals("project") || fieldId.equals("issuetype")) {
			return null;
		}
		JSONArray options = (value instanceof JSONArray) ? (JSONArray) value : new JSONArray().put(value);
		for (Object option : options) {
			// Options are matched by "id" only. Jira also takes an option given by "value" or
			// "name", which here gives a null id and a 400.
			String id = ((JSONObject) option).optString("id", null);
			boolean allowed = false;
			for (Object allowedValue : field.getJSONArray("allowedValues")) {
				allowed |= ((JSONObject) allowedValue).getString("id").equals(id);
			}
			if (!allowed) {
				return "Option id '" + id + "' is not valid";
			}
		}
		return null;
	}

	private void comment(HttpExchange exchange, String key, String body) throws IOException {
		if (!issues.containsKey(key)) {
			send(exchange, 404, error("Issue Does Not Exist"));
			return;
		}
		comments.get(key).add(body);
		System.out.println("[Jira stand-in] Comment on " + key + ": " + body);
		// Comment ids are the issue key plus a running count, not the numeric ids Jira gives.
		String id = key + "-" + comments.get(key).size();
		send(exchange, 201, new JSONObject().put("id", id).put("body", body)
				.put("self", baseUrl + "rest/api/2/issue/" + key + "/comment/" + id));
	}

	private static Map<String, String> form(String text) {
		Map<String, String> form = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				String[] parts = pair.split("=", 2);
				form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	private static JSONObject error(String message) {
		return new JSONObject().put("errorMessages", new JSONArray().put(message));
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
