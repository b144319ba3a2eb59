/*
 * Loads ServicesProperty afresh from a class path whose first root holds only
 * conf/dfs_upload_conf.properties, then reads its public static fields to see which values that
 * file gave them.
 */
package com.selrevio.dfs.client.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServicesPropertyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void confFolderFallbackAndDefaultTimeouts() throws Exception {
		File conf = folder.newFolder("conf");
		Files.write(new File(conf, "dfs_upload_conf.properties").toPath(),
				"upload.video.url=http://localhost/video\nconnTimeOut=\n"
						.getBytes());
		// With a null parent, this loader defines ServicesProperty itself, so the static
		// initializer runs again against the temporary root.
		URLClassLoader loader = new URLClassLoader(new URL[] {
				folder.getRoot().toURI().toURL(),
				ServicesProperty.class.getProtectionDomain().getCodeSource()
						.getLocation() }, null);
		Class<?> loaded = Class.forName(ServicesProperty.class.getName(),
				true, loader);
		assertEquals("http://localhost/video",
				loaded.getField("UPLOAD_VIDEO_URL").get(null));
		// connTimeOut is present but empty, and no socket timeout key is written; both are
		// expected to become 10000.
		assertEquals(10000, loaded.getField("CONN_TIMEOUT").get(null));
		assertEquals(10000, loaded.getField("SOCKET_TIMEOUT").get(null));
		loader.close();
	}

}
