/*
 * Calls each public upload, transcode and delete method of UploadFile against DfsServiceStub,
 * which writes what it receives under a temporary store folder and answers with JSON. startService
 * starts that server once for the class, on the port of the configured video URL, and builds
 * uploadUrl on the same port for the methods that take an address. Each test then checks the bytes
 * that reached the store and the answer fields the server echoes. Size limits are reached through
 * reporting(), whose available() can report a size far larger than the ten bytes the stream holds,
 * so no large buffer is needed.
 */
package com.selrevio.dfs.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.apache.http.client.ClientProtocolException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import stub.DfsServiceStub;

/**
 * Calls UploadFile as a caller does, against the DFS stand-in started on the port that
 * src/test/resources/dfs_upload_conf.properties names.
 */
public class UploadFileTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer server;

	private static File store;

	private static String uploadUrl;

	private static byte[] bytes = "some bytes".getBytes();

	@BeforeClass
	public static void startService() throws IOException {
		// The port is read from ServicesProperty.UPLOAD_VIDEO_URL, so the stub listens where that
		// configured address points.
		int port = new URL(ServicesProperty.UPLOAD_VIDEO_URL).getPort();
		store = folder.newFolder("store");
		server = DfsServiceStub.start(port, store);
		uploadUrl = "http://127.0.0.1:" + port + "/upload";
	}

	@AfterClass
	public static void stopService() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void uploadStream() throws Exception {
		JsonNode answer = json(UploadFile.upload(uploadUrl, "image",
				"img/p/a.jpg", new ByteArrayInputStream(bytes), new String[] {
						"resize", "crop" }));
		assertStored("image/img/p/a.jpg");
		assertEquals("a.jpg", answer.get("fileName").asText());
		// The stub adds each process part in the order received, so the array shows both options
		// in the order passed.
		assertEquals("[\"resize\",\"crop\"]", answer.get("process").toString());
	}

	@Test
	public void uploadText() throws Exception {
		JsonNode answer = json(UploadFile.upload(uploadUrl, "doc", "t.txt",
				false, "héllo 中文", null, false, true));
		// The stored bytes must equal the UTF-8 encoding, so the accented and Chinese characters
		// have to arrive UTF-8 encoded.
		assertArrayEquals("héllo 中文".getBytes("UTF-8"),
				Files.readAllBytes(new File(store, "doc/t.txt").toPath()));
		assertEquals("true", answer.get("convertHtmlSync").asText());
	}

	@Test
	public void uploadUrl() throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), bytes);
		// A file: URL is passed; the stub fetches that URL itself and stores the bytes it reads.
		assertSuccess(UploadFile.uploadUrl(uploadUrl, "link", "u.bin", false,
				file.toURI().toString(), null, false, false));
		assertStored("link/u.bin");
	}

	@Test
	public void uploadToQiniu() throws Exception {
		assertSuccess(UploadFile.uploadToQiniu(new ByteArrayInputStream(bytes),
				"q/a.png"));
		// Qiniu uploads land under qiniu/ in the store, with no business unit folder.
		assertStored("qiniu/q/a.png");
	}

	@Test
	public void uploadVideo() throws Exception {
		assertSuccess(UploadFile.uploadVideo(new ByteArrayInputStream(bytes),
				"v.mp4", "course", null));
		// The stub stores video files under video/ plus the type query parameter of the request,
		// which is the second argument here.
		assertStored("video/course/v.mp4");
	}

	@Test
	public void asyncUploadVideo() throws Exception {
		assertSuccess(UploadFile.asyncUploadVideo(new ByteArrayInputStream(
				bytes), "async.mp4", "course", "3600", "lesson"));
		assertStored("video/course/async.mp4");
	}

	@Test
	public void uploadTCodeVideo() throws Exception {
		JsonNode answer = json(UploadFile.uploadTCodeVideo(
				new ByteArrayInputStream(bytes), "t.mp4", "course", null,
				"lesson", "HD", "1500"));
		assertStored("video/course/t.mp4");
		assertEquals("HD", answer.get("resolution").asText());
	}

	@Test
	public void transCodeVideo() throws Exception {
		// Transcoding copies an already stored source, so the test uploads one first; without it
		// the stub answers 404.
		uploadVideo("source.mp4");
		assertSuccess(UploadFile.transCodeVideo("source.mp4", "target.mp4",
				"course", null, "lesson", "SD", "750"));
		assertStored("video/course/target.mp4");
	}

	@Test
	public void deleteVideo() throws Exception {
		uploadVideo("gone.mp4");
		assertSuccess(UploadFile.deleteVideo("gone.mp4", "course", null));
		assertFalse(new File(store, "video/course/gone.mp4").exists());
	}

	@Test
	public void batchDeleteVideo() throws Exception {
		uploadVideo("one.mp4");
		uploadVideo("two.mp4");
		// The stub lists only names whose files it removed, so both names appearing means both
		// files existed and are gone.
		JsonNode answer = json(UploadFile.batchDeleteVideo(new String[] {
				"one.mp4", "two.mp4" }, "course"));
		assertEquals("[\"one.mp4\",\"two.mp4\"]", answer.get("deleted")
				.toString());
		assertFalse(new File(store, "video/course/one.mp4").exists());
		assertFalse(new File(store, "video/course/two.mp4").exists());
	}

	@Test
	public void failuresAnsweredBeforeSending() throws Exception {
		// An empty stream and one reporting one byte over 200 MiB are refused with messages in the
		// returned string. A null url gives a fixed text, and the last check shows nothing was
		// stored.
		assertTrue(UploadFile.upload(uploadUrl, "doc", "empty.txt",
				new ByteArrayInputStream(new byte[0]), null).contains(
				"fileStream is empty"));
		// 1024 * 1024 * 200 + 1 = 209,715,201, one byte over 200 MiB and so the smallest size that
		// must be refused.
		assertTrue(UploadFile.upload(uploadUrl, "doc", "big.txt",
				reporting(1024 * 1024 * 200 + 1), null).contains(
				"max file size is 200M"));
		assertEquals("url can not have values", UploadFile.uploadUrl(
				uploadUrl, "doc", "none.txt", false, null, null, false, false));
		assertFalse(new File(store, "doc/none.txt").exists());
	}

	@Test
	public void bigFileRouting() throws Exception {
		// m10 is 10,485,760. For unit "file", a reported size of exactly m10 goes to
		// /bigfile/upload and m10 - 1 goes to /upload. Unit "image" at m10 stays on /upload, so
		// the route depends on both unit and size.
		int m10 = 1024 * 1024 * 10;
		assertEquals("/bigfile/upload", json(UploadFile.upload(uploadUrl,
				"file", "ten.bin", reporting(m10), null)).get("endpoint")
				.asText());
		assertEquals("/upload", json(UploadFile.upload(uploadUrl, "file",
				"under.bin", reporting(m10 - 1), null)).get("endpoint")
				.asText());
		assertEquals("/upload", json(UploadFile.upload(uploadUrl, "image",
				"ten.bin", reporting(m10), null)).get("endpoint").asText());
	}

	@Test
	public void noOverWriteKeepsStoredFile() throws Exception {
		// The five-argument text upload is expected not to overwrite: the second call gets a
		// failure answer and the stored file still holds "first".
		UploadFile.upload(uploadUrl, "doc", "keep.txt", "first", null);
		JsonNode answer = json(UploadFile.upload(uploadUrl, "doc", "keep.txt",
				"second", null));
		assertEquals("failure", answer.get("status").asText());
		assertEquals("first", new String(Files.readAllBytes(new File(store,
				"doc/keep.txt").toPath())));
	}

	@Test
	public void videoCallsThrowOnErrorStatus() throws Exception {
		try {
			// "never.mp4" was never stored, so the stub answers 404; the call is expected to throw
			// ClientProtocolException with "[404]" in its message instead of returning the body.
			UploadFile.deleteVideo("never.mp4", "course", null);
			fail("a 404 answer must throw");
		} catch (ClientProtocolException e) {
			assertTrue(e.getMessage().contains("[404]"));
		}
	}

	private static void uploadVideo(String fullName) throws IOException {
		UploadFile.uploadVideo(new ByteArrayInputStream(bytes), fullName,
				"course", null);
	}

	/** A stream of the test bytes whose available() reports the given size, less what is read. */
	private static InputStream reporting(final int available) {
		// pos is the protected read offset of ByteArrayInputStream, so the reported size drops as
		// bytes are read, while the real content stays the ten test bytes.
		return new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int available() {
				return available - pos;
			}
		};
	}

	private static void assertStored(String path) throws IOException {
		assertArrayEquals(bytes, Files.readAllBytes(new File(store, path)
				.toPath()));
	}

	private static void assertSuccess(String result) throws IOException {
		// Passing the raw answer as the message makes a failed check show what the stub replied.
		assertEquals(result, "success", json(result).get("status").asText());
	}

	private static JsonNode json(String result) throws IOException {
		return new ObjectMapper().readTree(result);
	}

}
