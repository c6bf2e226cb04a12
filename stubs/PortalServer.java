/*
 * A stand-in for the portal server, not the portal itself: a small HTTP server (JDK only) that does the
 * portal's work for each call the app makes, from the users, organizations and packages of a data file,
 * keeping its state in memory. Start it from the project's root: java stubs/PortalServer.java [data file]
 * It listens on the port of the app's server_url (src/main/res/values/strings.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class PortalServer, the portal stand-in.
 *
 */
public class PortalServer {

	/**
	 * A package of the portal.
	 */
	public static class Parcel {

		/** The id. */
		public String id;

		/** The organization id. */
		public String orgId;

		/** The tracking number. */
		public String trackingNo;

		/** The recipient it was delivered to, or null. */
		public String deliveredTo;
	}

	/** The users: name to password and organization ids. */
	private final Map<String, String[]> users = new HashMap<String, String[]>();

	/** The organizations: id to subdomain and label. */
	private final Map<String, String[]> orgs = new LinkedHashMap<String, String[]>();

	/** The packages. */
	public final List<Parcel> packages = new ArrayList<Parcel>();

	/** The failed packages recorded: their form fields, the image as its size. */
	public final List<Map<String, String>> failed = new ArrayList<Map<String, String>>();

	/** The tokens: token to user name. */
	private final Map<String, String> tokens = new HashMap<String, String>();

	/** The server. */
	private HttpServer server;

	/**
	 * Starts the stand-in on the port of the app's server_url.
	 *
	 * @param dataFile the data file
	 * @return the stand-in
	 * @throws IOException when the data can't be read or the port is taken
	 */
	public static PortalServer start(String dataFile) throws IOException {
		String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
		Matcher url = Pattern.compile("name=\"server_url\">([^<]+)<").matcher(strings);
		url.find();
		PortalServer portal = new PortalServer();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 4);
			if (f[0].equals("org")) {
				portal.orgs.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("user")) {
				portal.users.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("package")) {
				Parcel parcel = new Parcel();
				parcel.id = f[1];
				parcel.orgId = f[2];
				parcel.trackingNo = f[3];
				portal.packages.add(parcel);
			}
		}
		portal.server = HttpServer.create(new InetSocketAddress("localhost", URI.create(url.group(1)).getPort()), 0);
		portal.server.createContext("/api/", portal::handle);
		portal.server.start();
		return portal;
	}

	/**
	 * Stops the stand-in.
	 */
	public void stop() {
		server.stop(0);
	}

	/**
	 * Starts the stand-in from the command line.
	 *
	 * @param args the data file, optional
	 * @throws IOException when it can't start
	 */
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/portal-data.txt");
		System.out.println("Portal stand-in started; Ctrl-C stops it.");
	}

	/**
	 * Handles a call: answers it from the state and its input, and prints a line for it.
	 *
	 * @param ex the exchange
	 * @throws IOException on a broken connection
	 */
	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/api/".length());
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.UTF_8);
		String token = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
		String user = tokens.get(token);
		int code;
		String answer = null;
		synchronized (this) {
			if (path.equals("login")) {
				String[] account = users.get(field(text, "username"));
				if (account == null || !account[0].equals(field(text, "password"))) {
					code = 401;
					answer = message("Invalid user name or password");
				} else {
					String fresh = UUID.randomUUID().toString();
					tokens.put(fresh, field(text, "username"));
					StringBuilder list = new StringBuilder();
					for (String id : account[1].split(","))
						list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(q(id)).append(",\"subdomain\":")
								.append(q(orgs.get(id)[0])).append(",\"label\":").append(q(orgs.get(id)[1])).append('}');
					code = 200;
					answer = "{\"access_token\":" + q(fresh) + ",\"organizations\":[" + list + "]}";
				}
			} else if (user == null) {
				code = 401;
				answer = message("Unknown token");
			} else if (path.equals("logout")) {
				tokens.remove(token);
				code = 204;
			} else if (path.equals("packages") && ex.getRequestMethod().equals("GET")) {
				String orgId = assignedOrg(user, String.valueOf(ex.getRequestURI().getQuery()).replace("org=", ""));
				if (orgId == null) {
					code = 403;
					answer = message("Not an organization of this user");
				} else {
					StringBuilder list = new StringBuilder();
					for (Parcel parcel : packages)
						if (parcel.orgId.equals(orgId) && parcel.deliveredTo == null)
							list.append(list.length() == 0 ? "" : ",").append("{\"packageID\":").append(parcel.id).append(",\"packageNo\":")
									.append(q(parcel.trackingNo)).append(",\"orgId\":").append(q(orgId)).append(",\"orgName\":")
									.append(q(orgs.get(orgId)[0])).append('}');
					code = 200;
					answer = "{\"packages\":[" + list + "]}";
				}
			} else if (path.startsWith("packages/") && "PATCH".equals(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
				String orgId = assignedOrg(user, field(text, "organization"));
				Parcel found = null;
				for (Parcel parcel : packages)
					if (parcel.orgId.equals(orgId) && parcel.trackingNo.equals(path.substring("packages/".length())))
						found = parcel;
				if (found == null) {
					code = 404;
					answer = message("No such package in this organization");
				} else if (found.deliveredTo != null) {
					code = 409;
					answer = message("The package is delivered already");
				} else {
					found.deliveredTo = field(text, "recipientName");
					code = 204;
				}
			} else if (path.equals("failed-packages")) {
				Map<String, String> record = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
				if (record.get("tempImageContent") == null) {
					code = 400;
					answer = message("The image of the label is missing");
				} else {
					failed.add(record);
					code = 204;
				}
			} else {
				code = 404;
				answer = message("No such call");
			}
		}
		System.out.println(ex.getRequestMethod() + " /api/" + path + (user == null ? "" : " (" + user + ")") + " -> " + code);
		if (answer == null) {
			ex.sendResponseHeaders(code, -1);
		} else {
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(code, bytes.length);
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	/**
	 * Gets the id of an organization of the user by its subdomain.
	 *
	 * @param user the user
	 * @param subdomain the subdomain
	 * @return the id, or null when the user is not assigned to it
	 */
	private String assignedOrg(String user, String subdomain) {
		for (String id : users.get(user)[1].split(","))
			if (orgs.get(id)[0].equals(subdomain))
				return id;
		return null;
	}

	/**
	 * Reads the fields of a multipart form; a file is kept as its size.
	 *
	 * @param type the content type, with the boundary
	 * @param body the body
	 * @return the fields
	 */
	private static Map<String, String> multipart(String type, byte[] body) {
		Map<String, String> fields = new HashMap<String, String>();
		if (type == null || !type.contains("boundary="))
			return fields;
		String boundary = "--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part);
			if (head < 0 || !name.find() || name.start() > head)
				continue;
			String content = part.substring(head + 4, part.length() - 2);
			fields.put(name.group(1), name.group(2) != null ? String.valueOf(content.length())
					: new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	/**
	 * Gets a string field of a flat JSON object.
	 *
	 * @param json the JSON
	 * @param name the field's name
	 * @return the value, or null
	 */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find())
			return null;
		StringBuilder value = new StringBuilder();
		String s = m.group(1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				value.append(c);
			} else if (s.charAt(++i) == 'u') {
				value.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				char e = s.charAt(i);
				value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
			}
		}
		return value.toString();
	}

	/**
	 * Quotes a string for JSON.
	 *
	 * @param s the string
	 * @return the quoted string
	 */
	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Makes an error answer.
	 *
	 * @param text the message
	 * @return the answer
	 */
	private static String message(String text) {
		return "{\"message\":" + q(text) + "}";
	}
}
