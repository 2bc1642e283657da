/*
 * Stand-in for YouTube's feed server, for tests and the start command: it
 * answers /feeds/videos.xml?channel_id=X, also as an HTTP proxy request, with
 * an Atom feed of that channel's videos, read from a data file on each request.
 * The data file has one video a line, its fields split by tabs:
 * channel id, video id, published, title, description.
 * A channel with no line is answered 404.
 */
package com.VelleVio.signs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * YouTube's feed server (stand-in).
 */
public final class FeedServer {

	private FeedServer() {
	}

	/**
	 * Starts the server on a free port of this machine and points Java's HTTP
	 * proxy settings at it.
	 */
	public static HttpServer start(final File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feeds/videos.xml", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				String channel = query == null ? "" : query.replaceFirst("^(?:.*&)?channel_id=([^&]*).*$", "$1");
				StringBuilder entries = new StringBuilder();
				for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.split("\t", 5);
					if (f.length == 5 && f[0].equals(channel)) {
						entries.append("<entry><id>yt:video:").append(escape(f[1])).append("</id>")
							.append("<yt:videoId>").append(escape(f[1])).append("</yt:videoId>")
							.append("<title>").append(escape(f[3])).append("</title>")
							.append("<published>").append(escape(f[2])).append("</published>")
							.append("<media:group><media:title>").append(escape(f[3])).append("</media:title>")
							.append("<media:thumbnail url=\"https://i.ytimg.com/vi/").append(escape(f[1]))
							.append("/hqdefault.jpg\" width=\"480\" height=\"360\"/>")
							.append("<media:description>").append(escape(f[4])).append("</media:description>")
							.append("</media:group></entry>\n");
					}
				}
				byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" "
					+ "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
					+ "<yt:channelId>" + escape(channel) + "</yt:channelId><title>" + escape(channel) + "</title>\n"
					+ entries + "</feed>\n").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
				exchange.sendResponseHeaders(entries.length() == 0 ? 404 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return server;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
