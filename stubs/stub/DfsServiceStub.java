/*
 * Stand-in for the distributed file service (DFS) that UploadFile calls; not the real service.
 * It keeps what it is sent in a storage folder on this machine, one endpoint for each address
 * in dfs_upload_conf.properties. Conversion, image processing and video slicing are not rebuilt:
 * the stored file stands for their result, and their options are given back as received.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Endpoints, on 127.0.0.1: /upload and /bigfile/upload (general upload), /qiniu/upload,
 * /video/upload, /video/asyncUpload, /video/uploadTCode, /video/transcode, /video/delete and
 * /video/batchDelete.
 */
public class DfsServiceStub {

	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Arguments: port (default 18080) and storage folder (default target/dfs-store).
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File store = new File(args.length > 1 ? args[1] : "target/dfs-store");
		start(port, store);
		System.out.println("DFS stand-in on http://127.0.0.1:" + port
				+ ", storing in " + store.getAbsolutePath());
	}

	public static HttpServer start(int port, final File store)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				"127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ObjectNode answer = objectMapper.createObjectNode();
				int status;
				try {
					status = serve(exchange, store, answer);
				} catch (Exception e) {
					status = 500;
					answer.put("status", "failure").put("reason", e.toString());
				}
				byte[] body = answer.toString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type",
						"application/json; charset=UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static int serve(final HttpExchange exchange, File store,
			ObjectNode answer) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, List<FileItem>> parts = new FileUpload(
				new DiskFileItemFactory(Integer.MAX_VALUE, null))
				.parseParameterMap(new RequestContext() {
					public String getCharacterEncoding() {
						return "UTF-8";
					}

					public int getContentLength() {
						return -1;
					}

					public String getContentType() {
						return exchange.getRequestHeaders().getFirst(
								"Content-Type");
					}

					public InputStream getInputStream() {
						return exchange.getRequestBody();
					}
				});
		String fullName = text(parts, "fullName");
		File videos = new File(store, "video/" + type(exchange));
		answer.put("endpoint", path).put("fullName", fullName);

		if (path.equals("/upload") || path.equals("/bigfile/upload")) {
			File target = new File(new File(store,
					text(parts, "bussinessUnit")), fullName);
			if (target.exists() && !Boolean.parseBoolean(text(parts, "overWrite"))) {
				answer.put("status", "failure").put("reason",
						"fullName exists and overWrite is false");
				return 200;
			}
			byte[] bytes;
			if (parts.containsKey("fileString")) {
				bytes = text(parts, "fileString").getBytes("UTF-8");
			} else if (parts.containsKey("file")) {
				bytes = parts.get("file").get(0).get();
				answer.put("fileName", parts.get("file").get(0).getName());
			} else {
				bytes = IOUtils.toByteArray(new URL(text(parts, "url")));
			}
			FileUtils.writeByteArrayToFile(target, bytes);
			answer.put("size", bytes.length);
			for (String name : new String[] { "convertSync",
					"convertHtmlSync", "fillBlank" }) {
				answer.put(name, text(parts, name));
			}
			if (parts.containsKey("process")) {
				for (FileItem process : parts.get("process")) {
					answer.withArray("process").add(process.getString());
				}
			}
		} else if (path.equals("/qiniu/upload")) {
			store(parts, new File(store, "qiniu/" + fullName), answer);
		} else if (Arrays.asList("/video/upload", "/video/asyncUpload",
				"/video/uploadTCode").contains(path)) {
			store(parts, new File(videos, fullName), answer);
		} else if (path.equals("/video/transcode")) {
			if (!new File(videos, fullName).isFile()) {
				return notStored(answer, fullName);
			}
			FileUtils.copyFile(new File(videos, fullName), new File(videos,
					text(parts, "targetFullName")));
			answer.put("targetFullName", text(parts, "targetFullName"));
		} else if (path.equals("/video/delete")
				&& "DELETE".equals(exchange.getRequestMethod())) {
			if (!new File(videos, fullName).delete()) {
				return notStored(answer, fullName);
			}
		} else if (path.equals("/video/batchDelete")
				&& "DELETE".equals(exchange.getRequestMethod())) {
			String names = objectMapper.readTree(text(parts, "fullNamesJson"))
					.get("fullNames").asText();
			for (String name : objectMapper.readValue(names, String[].class)) {
				if (new File(videos, name).delete()) {
					answer.withArray("deleted").add(name);
				}
			}
		} else {
			answer.put("status", "failure").put("reason",
					"no endpoint " + exchange.getRequestMethod() + " " + path);
			return 404;
		}
		for (String name : new String[] { "expireTime", "businessType",
				"resolution", "videoBitRate" }) {
			if (parts.containsKey(name)) {
				answer.put(name, text(parts, name));
			}
		}
		answer.put("status", "success");
		return 200;
	}

	private static void store(Map<String, List<FileItem>> parts, File target,
			ObjectNode answer) throws IOException {
		byte[] bytes = parts.get("file").get(0).get();
		FileUtils.writeByteArrayToFile(target, bytes);
		answer.put("size", bytes.length);
	}

	private static int notStored(ObjectNode answer, String fullName) {
		answer.put("status", "failure").put("reason",
				fullName + " is not stored");
		return 404;
	}

	private static String text(Map<String, List<FileItem>> parts, String name) {
		return parts.containsKey(name) ? parts.get(name).get(0).getString()
				: null;
	}

	private static String type(HttpExchange exchange) {
		for (String pair : String.valueOf(exchange.getRequestURI().getQuery())
				.split("&")) {
			if (pair.startsWith("type=")) {
				return pair.substring("type=".length());
			}
		}
		return null;
	}

}
