package com.selrevio.dfs.client.util;

import java.io.InputStream;
import java.util.Properties;

public class ServicesProperty {

	private static String propertiesPath = "/conf";

	/** 七牛 上传服务地址 */
	private static final String UPLOAD_KEY = "upload.qiniu.url";
	private static final String UPLOAD_VIDEO_KEY = "upload.video.url";
	private static final String ASYNC_UPLOAD_VIDEO_KEY = "async.upload.video.url";
	private static final String UPLOAD_TCODE_VIDEO_KEY = "upload.tcode.video.url";
	private static final String TRANSCODE_VIDEO_URL_KEY = "transcode.video.url";

	private static final String DELETE_VIDEO_URL_KEY = "delete.video.url";
	private static final String BATCH_DELETE_VIDEO_URL_KEY = "batch.delete.video.url";

	/** 上传服务地址:七牛 */
	public static String UPLOAD_URL = null;
	/** 上传服务地址：视频 */
	public static String UPLOAD_VIDEO_URL = null;
	/** 上传服务地址：异步视频 */
	public static String ASYNC_UPLOAD_VIDEO_URL = null;
	/** 上传服务地址：上传并切片视频 */
	public static String UPLOAD_TCODE_VIDEO_URL = null;
	/** 上传服务地址：进行视频切片 */
	public static String TRANSCODE_VIDEO_URL = null;
	/** 视频 删除 服务地址 */
	public static String DELETE_VIDEO_URL = null;
	/** 视频 批量删除服务地址 */
	public static String BATCH_DELETE_VIDEO_URL = null;
	/** 连接超时时间 */
	public static Integer CONN_TIMEOUT = 10000;
	/** 读取超时时间 */
	public static Integer SOCKET_TIMEOUT = 10000;
	/** 大文件分片上传地址 */
	public static String UPLOAD_BIGFILE_URL = null;

	private static String propertiesFile = "/dfs_upload_conf.properties";

	static {
		// Runs once when the class loads. The classpath root is searched first, then /conf. If
		// neither holds dfs_upload_conf.properties, nothing is loaded, every URL stays null and
		// both timeouts stay 10000.
		Properties appProperties = new Properties();
		try {
			InputStream in = ServicesProperty.class
					.getResourceAsStream(propertiesFile);
			if (in == null) {
				in = ServicesProperty.class
						.getResourceAsStream(propertiesPath + propertiesFile);
			}
			if (in != null) {
				try {
					appProperties.load(in);
				} finally {
					in.close();
				}
			}
			UPLOAD_URL = appProperties.getProperty(UPLOAD_KEY);
			UPLOAD_VIDEO_URL = appProperties.getProperty(UPLOAD_VIDEO_KEY);
			ASYNC_UPLOAD_VIDEO_URL = appProperties.getProperty(
					ASYNC_UPLOAD_VIDEO_KEY);
			UPLOAD_TCODE_VIDEO_URL = appProperties.getProperty(
					UPLOAD_TCODE_VIDEO_KEY);
			TRANSCODE_VIDEO_URL = appProperties
					.getProperty(TRANSCODE_VIDEO_URL_KEY);

			DELETE_VIDEO_URL = appProperties
					.getProperty(DELETE_VIDEO_URL_KEY);
			BATCH_DELETE_VIDEO_URL = appProperties
					.getProperty(BATCH_DELETE_VIDEO_URL_KEY);

			String connTimeOut = appProperties.getProperty("connTimeOut");
			// A missing or empty value keeps the 10000 default, and so does one that does not
			// parse as an int, after printing the error; the keys after it are still read.
			if (connTimeOut != null && !"".equals(connTimeOut)) {
				try {
					CONN_TIMEOUT = Integer.parseInt(connTimeOut);
				} catch (NumberFormatException e) {
					System.out.println("错误：解析配置文件异常，message=" + e.getMessage());
				}
			}

			String socketTimeOut = appProperties.getProperty("socketTimeOut");
			// Same rule as connTimeOut: missing, empty or not an int keeps 10000.
			if (socketTimeOut != null && !"".equals(socketTimeOut)) {
				try {
					SOCKET_TIMEOUT = Integer.parseInt(socketTimeOut);
				} catch (NumberFormatException e) {
					System.out.println("错误：解析配置文件异常，message=" + e.getMessage());
				}
			}
			
			UPLOAD_BIGFILE_URL = appProperties.getProperty("upload.bigfile.url");

		} catch (Exception e) {
			// Any exception while reading the file skips every assignment after it. Nothing is
			// rethrown, so the class still loads.
			System.out.println("错误：解析配置文件异常，message=" + e.getMessage());
		}
	}

}
