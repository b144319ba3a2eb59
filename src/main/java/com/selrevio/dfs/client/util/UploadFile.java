/*
 * Sends files and video commands to remote HTTP services as multipart forms and returns each
 * service's reply as a string. Endpoint URLs are read from ServicesProperty on every call, while
 * the two timeouts are copied from it once, when this class initializes. The many public upload
 * overloads fill in default flags and all end in the private eleven-argument upload, which checks
 * the input, may swap the endpoint for large files, builds the form and returns the raw reply
 * body. The video, Qiniu, transcode and delete methods build their own forms and pass the reply to
 * qiniuResponseHandler, which accepts only status 200. Every call builds its own client with
 * getHttpClient and closes it before returning, so no connection is shared between calls.
 */
package com.selrevio.dfs.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件上传工具类 文件上传方法upload -- 上传文件 -- 根据指定上传地址，业务标准，实际文件存取地址，文件标准
 */
public class UploadFile {

	private static final Logger LOGGER = LoggerFactory.getLogger("common");

	/**
	 * Copied once at class initialization, so later changes to ServicesProperty.CONN_TIMEOUT are
	 * not seen; the value is in milliseconds, and the 10000 default gives 10 seconds.
	 */
	private static int connTimeOut = ServicesProperty.CONN_TIMEOUT;

	private static int socketTimeOut = ServicesProperty.SOCKET_TIMEOUT;

	/**
	 * Size thresholds in bytes: M10 is 10,485,760 (used to choose the big-file endpoint) and M200
	 * is 209,715,200 (the largest stream accepted by the private upload).
	 */
	private static int M10 = 1024 * 1024 * 10;
	private static int M200 = 1024 * 1024 * 200;

	/**
	 * Content type for the fileString text part, so non-ASCII text content goes out encoded as
	 * UTF-8.
	 */
	private static ContentType TEXT_PLAIN_UTF8 = ContentType.create(
			ContentType.TEXT_PLAIN.getMimeType(), Consts.UTF_8);

	/**
	 * Shared mapper, used only by batchDeleteVideo to build its JSON field.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * 批发的业务
	 */
	public static final String UPLOAD_WHOLESALE = "wholesale";

	/**
	 * 零售的业务
	 */
	public static final String UPLOAD_RETAIL = "retail";

	/**
	 * Stream overload with overWrite false; it goes through the convertSync overload and then the
	 * overWrite overload, which passes fileString null, url null, convertHtmlSync false and
	 * fillBlank true.
	 */
	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, InputStream fileStream, String[] process)
			throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, false, fileStream,
				process);
	}

	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, InputStream fileStream, String[] process,
			boolean convertSync) throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, false, fileStream,
				process, convertSync);
	}

	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, InputStream fileStream,
			String[] process) throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, overWrite,
				fileStream, process, false);
	}

	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, InputStream fileStream,
			String[] process, boolean convertSync) throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, overWrite, null,
				fileStream, process, convertSync, null, false, true);
	}

	/**
	 * The only stream overload that lets the caller set fillBlank; all the other stream overloads
	 * send true.
	 */
	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, InputStream fileStream,
			String[] process, boolean convertSync, boolean fillBlank)
			throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, overWrite, null,
				fileStream, process, convertSync, null, false, fillBlank);
	}

	/**
	 * String-content overloads mirror the stream ones, with overWrite defaulting to false and
	 * convertSync to false.
	 */
	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, String fileString, String[] process)
			throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, false, fileString,
				process);
	}

	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, String fileString, String[] process,
			boolean convertSync) throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, false, fileString,
				process, convertSync);
	}

	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, String fileString,
			String[] process) throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, overWrite,
				fileString, process, false);
	}

	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, String fileString,
			String[] process, boolean convertSync) throws Exception {

		return upload(uploadUrl, bussinessUnit, fullName, overWrite,
				fileString, null, process, convertSync, null, false, true);
	}

	/**
	 * The only string overload that exposes convertHtmlSync; the others send false.
	 */
	public static String upload(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, String fileString,
			String[] process, boolean convertSync, boolean convertHtmlSync)
			throws Exception {
		return upload(uploadUrl, bussinessUnit, fullName, overWrite,
				fileString, null, process, convertSync, null,
				convertHtmlSync, true);
	}

	/**
	 * Sends a url field in place of file content. A null url returns this plain message without
	 * building a request, unlike the JSON failures from the private upload.
	 */
	public static String uploadUrl(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, String url, String[] process,
			boolean convertSync, boolean convertHtmlSync) throws Exception {

		if (url == null) {
			return "url can not have values";
		}

		return upload(uploadUrl, bussinessUnit, fullName, overWrite, null,
				null, process, convertSync, url, convertHtmlSync, true);
	}

	/**
	 * Same as the other uploadUrl, but the caller chooses fillBlank instead of the default true.
	 */
	public static String uploadUrl(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, String url, String[] process,
			boolean convertSync, boolean convertHtmlSync, boolean fillBlank)
			throws Exception {

		if (url == null) {
			return "url can not have values";
		}

		return upload(uploadUrl, bussinessUnit, fullName, overWrite, null,
				null, process, convertSync, url, convertHtmlSync, fillBlank);
	}

	/**
	 * 上传文件 到7牛
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static String uploadToQiniu(File file, String fullName)
			throws IOException {

		String result = null;

		// The client is closed in the finally block, even when execute throws because of a non-200
		// status.
		CloseableHttpClient httpclient = getHttpClient();
		try {
			// UPLOAD_URL is read on every call. If the property was missing it is null, so the
			// request cannot be built.
			HttpPost httpPost = new HttpPost(ServicesProperty.UPLOAD_URL);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);

			// The File part takes its file name and a binary content type from the library, unlike
			// the stream overload, which sends an empty file name.
			builder.addBinaryBody("file", file);
			builder.addTextBody("fullName", fullName);

			httpPost.setEntity(builder.build());

			result = httpclient.execute(httpPost,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							return qiniuResponseHandler(response);
						}
					});
		} finally {
			httpclient.close();
		}

		return result;
	}

	/**
	 * 上传文件 到7牛
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static String uploadToQiniu(InputStream in, String fullName)
			throws IOException {

		String result = null;

		CloseableHttpClient httpclient = getHttpClient();
		try {
			HttpPost httpPost = new HttpPost(ServicesProperty.UPLOAD_URL);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);

			// The part has an empty file name. This method does not close the caller's stream; the
			// caller keeps ownership of it.
			builder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA,
					"");
			builder.addTextBody("fullName", fullName);

			httpPost.setEntity(builder.build());

			result = httpclient.execute(httpPost,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							return qiniuResponseHandler(response);
						}
					});
		} finally {
			httpclient.close();
		}

		return result;
	}

	/**
	 * 上传视频文件
	 * 
	 * @param file
	 *            文件流
	 * @param fullName
	 *            视频的存取key
	 * @param expireTime
	 *            过期时间
	 * @return 返回信息
	 */
	public static String uploadVideo(File file, String fullName,
			String expireTime) throws IOException {
		// The File overloads open a buffered stream, hand it to the stream overload and close it
		// in finally, whether that call returns or throws.
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return uploadVideo(in, fullName, expireTime);
		} finally {
			in.close();
		}
	}

	/**
	 * 上传视频文件
	 * 
	 * @param in
	 *            文件流
	 * @param fullName
	 *            视频的存取key
	 * @param expireTime
	 *            过期时间
	 * @return 返回信息
	 */
	public static String uploadVideo(InputStream in, String fullName,
			String expireTime) throws IOException {
		// The business defaults to "video", which becomes the type query parameter.
		return uploadVideo(in, fullName, "video", expireTime);
	}

	/**
	 * 上传视频文件
	 * 
	 * @param file
	 *            文件流
	 * @param fullName
	 *            视频的存取key
	 * @param business
	 *            业务编号
	 * @param expireTime
	 *            过期时间
	 * @return 返回信息
	 */
	public static String uploadVideo(File file, String fullName,
			String business, String expireTime) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return uploadVideo(in, fullName, business, expireTime);
		} finally {
			in.close();
		}
	}

	/**
	 * 上传视频文件
	 * 
	 * @param in
	 *            文件流
	 * @param fullName
	 *            视频的存取key
	 * @param business
	 *            业务编号
	 * @param expireTime
	 *            过期时间
	 * @return 返回信息
	 */
	public static String uploadVideo(InputStream in, String fullName,
			String business, String expireTime) throws IOException {

		String result = null;

		CloseableHttpClient httpClient = getHttpClient();
		try {

			// The business is concatenated into the query without encoding, so a null business
			// produces "?type=null".
			String url = ServicesProperty.UPLOAD_VIDEO_URL + "?type="
					+ business;

			HttpPost httpPost = new HttpPost(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);

			builder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA,
					"");
			builder.addTextBody("fullName", fullName);

			// The expireTime field is sent only when it is non-null and contains some
			// non-whitespace character.
			if (StringUtils.isNotBlank(expireTime)) {
				builder.addTextBody("expireTime", expireTime);
			}

			httpPost.setEntity(builder.build());

			result = httpClient.execute(httpPost,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							return qiniuResponseHandler(response);
						}
					});

		} finally {
			httpClient.close();
		}

		return result;
	}

	/**
	 * 异步上传视频文件
	 * 
	 * @param file
	 *            文件流
	 * @param fullName
	 *            视频的存取key
	 * @param business
	 *            业务编号
	 * @param expireTime
	 *            过期时间
	 * @param businessType
	 *            业务类型
	 * @return 返回信息
	 */
	public static String asyncUploadVideo(File file, String fullName,
			String business, String expireTime, String businessType)
			throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return asyncUploadVideo(in, fullName, business, expireTime,
					businessType);
		} finally {
			in.close();
		}
	}

	/**
	 * 异步上传视频文件
	 * 
	 * @param in
	 *            文件流
	 * @param fullName
	 *            视频的存取key
	 * @param business
	 *            业务编号
	 * @param expireTime
	 *            过期时间
	 * @param businessType
	 *            业务类型
	 * @return 返回信息
	 */
	public static String asyncUploadVideo(InputStream in, String fullName,
			String business, String expireTime, String businessType)
			throws IOException {

		String result = null;

		CloseableHttpClient httpClient = getHttpClient();
		try {

			// The same form as uploadVideo plus a businessType field, posted to the asynchronous
			// endpoint.
			String url = ServicesProperty.ASYNC_UPLOAD_VIDEO_URL + "?type="
					+ business;

			HttpPost httpPost = new HttpPost(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);

			builder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA,
					"");
			builder.addTextBody("fullName", fullName);

			if (StringUtils.isNotBlank(expireTime)) {
				builder.addTextBody("expireTime", expireTime);
			}

			builder.addTextBody("businessType", businessType);

			httpPost.setEntity(builder.build());

			result = httpClient.execute(httpPost,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							return qiniuResponseHandler(response);
						}
					});

		} finally {
			httpClient.close();
		}

		return result;
	}




	/**
	 * 上传视频文件，并对该文件进行切片
	 * 
	 * @param file
	 *            文件流
	 * @param fullName
	 *            视频的存取key
	 * @param business
	 *            业务编号
	 * @param expireTime
	 *            过期时间
	 * @param businessType
	 *            业务类型
	 * @param resolution
	 *            码率类型 不能为空 SD HD FHD UHD
	 * @param videoBitRate
	 *            视频码率 不能为空 SD视频码率: 750 HD视频码率: 1500 FHD 视频码率: 2500 UHD 视频码率: 5000
	 */
	public static String uploadTCodeVideo(File file, String fullName,
			String business, String expireTime, String businessType,
			String resolution, String videoBitRate) throws IOException {

		// The File overload wraps the file in a buffered stream and closes it after the stream
		// overload finishes.
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return uploadTCodeVideo(in, fullName, business, expireTime,
					businessType, resolution, videoBitRate);
		} finally {
			in.close();
		}
	}

	/**
	 * 上传视频文件，并对该文件进行切片
	 * 
	 * @param in
	 *            文件流
	 * @param fullName
	 *            视频的存取key
	 * @param business
	 *            业务编号
	 * @param expireTime
	 *            过期时间
	 * @param businessType
	 *            业务类型
	 * @param resolution
	 *            码率类型 不能为空 SD HD FHD UHD
	 * @param videoBitRate
	 *            视频码率 不能为空 SD视频码率: 750 HD视频码率: 1500 FHD 视频码率: 2500 UHD 视频码率: 5000
	 */
	public static String uploadTCodeVideo(InputStream in, String fullName,
			String business, String expireTime, String businessType,
			String resolution, String videoBitRate) throws IOException {

		// Parameters are logged before any request is made, so a failed call still leaves its
		// inputs in the log.
		LOGGER.info(
				"UploadFile uploadTCodeVideo params fullName:<{}>,business:<{}>,expireTime:<{}>,businessType:<{}>,resolution:<{}>,videoBitRate:<{}>,",
				fullName, business, expireTime, businessType, resolution,
				videoBitRate);

		String result = null;

		CloseableHttpClient httpClient = getHttpClient();
		try {

			// The resolution and videoBitRate fields below are added unconditionally, after the
			// optional expireTime.
			String url = ServicesProperty.UPLOAD_TCODE_VIDEO_URL + "?type="
					+ business;

			HttpPost httpPost = new HttpPost(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);

			builder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA,
					"");
			builder.addTextBody("fullName", fullName);

			if (StringUtils.isNotBlank(expireTime)) {
				builder.addTextBody("expireTime", expireTime);
			}

			builder.addTextBody("businessType", businessType);
			// 码率类型
			builder.addTextBody("resolution", resolution);

			// 视频码率
			builder.addTextBody("videoBitRate", videoBitRate);

			httpPost.setEntity(builder.build());

			result = httpClient.execute(httpPost,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							return qiniuResponseHandler(response);
						}
					});

			LOGGER.info("UploadFile transCodeVideo result:<{}>", result);

		} finally {
			httpClient.close();
		}

		return result;
	}

	/**
	 * 对已经上传的视频文件进行转码
	 * 
	 * @param fullName
	 *            视频的存取key
	 * @param targetFullName
	 *            转码后视频的存取key
	 * @param business
	 *            业务编号
	 * @param expireTime
	 *            过期时间
	 * @param businessType
	 *            业务类型
	 * @param resolution
	 *            码率类型 不能为空 SD HD FHD UHD
	 * @param videoBitRate
	 *            视频码率 不能为空 SD视频码率: 750 HD视频码率: 1500 FHD 视频码率: 2500 UHD 视频码率: 5000
	 */
	public static String transCodeVideo(String fullName, String targetFullName,
			String business, String expireTime, String businessType,
			String resolution, String videoBitRate) throws IOException {

		LOGGER.info(
				"UploadFile transCodeVideo params fullName:<{}>,targetFullName:<{}>,business:<{}>,expireTime:<{}>,businessType:<{}>,resolution:<{}>,videoBitRate:<{}>,",
				fullName, targetFullName, business, expireTime, businessType,
				resolution, videoBitRate);

		String result;

		CloseableHttpClient httpClient = getHttpClient();
		try {

			String url = ServicesProperty.TRANSCODE_VIDEO_URL + "?type="
					+ business;

			HttpPost httpPost = new HttpPost(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);
			// No file part is sent. The service works on the object already stored under fullName
			// and writes the result under targetFullName.
			builder.addTextBody("fullName", fullName);

			builder.addTextBody("targetFullName", targetFullName);

			if (StringUtils.isNotBlank(expireTime)) {
				builder.addTextBody("expireTime", expireTime);
			}

			builder.addTextBody("businessType", businessType);
			// 码率类型
			builder.addTextBody("resolution", resolution);

			// 视频码率
			builder.addTextBody("videoBitRate", videoBitRate);

			httpPost.setEntity(builder.build());

			result = httpClient.execute(httpPost,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							return qiniuResponseHandler(response);
						}
					});

			LOGGER.info("UploadFile transCodeVideo result:<{}>", result);

		} finally {
			httpClient.close();
		}

		return result;
	}

	/**
	 * 删除视频文件
	 * 
	 */
	public static String deleteVideo(String fullName, String business,
			String expireTime) throws IOException {

		LOGGER.info(
				"UploadFile deleteVideo params fullName:<{}>,business:<{}>,expireTime:<{}>",
				fullName, business, expireTime);

		String result = null;

		CloseableHttpClient httpClient = getHttpClient();
		try {

			String url = ServicesProperty.DELETE_VIDEO_URL + "?type="
					+ business;

			// A DELETE request that carries a multipart body, built with HttpDeleteWithBody and
			// sent like the POSTs.
			HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);

			builder.addTextBody("fullName", fullName);

			if (StringUtils.isNotBlank(expireTime)) {
				builder.addTextBody("expireTime", expireTime);
			}

			httpDelete.setEntity(builder.build());

			result = httpClient.execute(httpDelete,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							return qiniuResponseHandler(response);
						}
					});

			LOGGER.info("UploadFile deleteVideo result:<{}>", result);

		} finally {
			httpClient.close();
		}

		return result;
	}

	/**
	 * 批量删除视频文件
	 * 
	 */
	public static String batchDeleteVideo(String[] fullNames, String business)
			throws IOException {

		String result = null;
		LOGGER.info("UploadFile batchDeleteVideo fullNames:<{}> , business:<{}>",
				Arrays.toString(fullNames), business);

		CloseableHttpClient httpClient = getHttpClient();
		try {

			String url = ServicesProperty.BATCH_DELETE_VIDEO_URL + "?type="
					+ business;

			HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);

			// The array is serialized to a JSON string and stored as a string value, so it is
			// encoded twice: {"a","b"} becomes {"fullNames":"[\"a\",\"b\"]"}.
			ObjectNode node = objectMapper.createObjectNode();
			node.put("fullNames", objectMapper.writeValueAsString(fullNames));

			builder.addTextBody("fullNamesJson", node.toString());

			httpDelete.setEntity(builder.build());

			result = httpClient.execute(httpDelete,
					new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response)
								throws IOException {
							return qiniuResponseHandler(response);
						}
					});

			LOGGER.info("UploadFile batchDeleteVideo result:<{}>", result);

		} finally {
			httpClient.close();
		}

		return result;
	}

	/**
	 * Status 200 with a body returns the body text. Status 200 without a body, or any other
	 * status, including 201 or 204, throws ClientProtocolException, which reaches the caller
	 * through execute.
	 */
	private static String qiniuResponseHandler(HttpResponse response)
			throws IOException {
		String result = null;
		if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				 // When the response Content-Type names no charset, it is decoded as UTF-8.
				 result = EntityUtils.toString(entity, Consts.UTF_8);
			} else {
				throw new ClientProtocolException(
						"Upload qiniu failed by: Response entitys is null");
			}
		} else {
			throw new ClientProtocolException("Upload qiniu failed status code: ["
					+ response.getStatusLine().getStatusCode() + "]");
		}

		return result;
	}

	/**
	 * Builds a new client for each request. The connect and socket timeouts, in milliseconds, come
	 * from the two static fields.
	 */
	private static CloseableHttpClient getHttpClient() {

		return HttpClients
				.custom()
				.setDefaultRequestConfig(
						RequestConfig.custom().setConnectTimeout(connTimeOut)
								.setSocketTimeout(socketTimeOut).build())
				.build();
	}

	/**
	 * 文件上传 -- 根据指定上传地址，业务标准，实际文件存取地址，文件类型，文件标准，是否覆盖原有文件
	 * 
	 * @param bussinessUnit
	 *            业务标识
	 * @param fullName
	 *            文件的存取地址(bind_name)
	 * @param fileString
	 *            文件内容(分块)
	 * @param fileStream
	 *            文件Stream
	 * @param process
	 *            处理命令
	 * @param convertSync
	 *            true=同步转码、false=异步转码
	 * @param convertHtmlSync
	 *            true=同步转html false=异步转html
	 *            <p>
	 *            备注：fileStream是传入的文件输入流，关流由本方法执行；
	 *            <p>
	 *            fileStream与fileString不可以同时存在！
	 */
	private static String upload(String uploadUrl, String bussinessUnit,
			String fullName, boolean overWrite, String fileString,
			InputStream fileStream, String[] process, boolean convertSync,
			String url, boolean convertHtmlSync, boolean fillBlank)
			throws Exception {

		String resMsg = null;

		// The client is created before validation, so even the early failure returns below pass
		// through the finally block that closes it.
		CloseableHttpClient httpclient = getHttpClient();
		try {

			// Supplying both content kinds is rejected with a JSON failure string; no request is
			// sent.
			if (fileString != null && fileStream != null) {
				return "{\"reason\":\"fileString and fileStream cann't all have values\",\"status\":\"failure\"}";
			}

			// A stream that ends before its first byte is rejected as empty. The size checks use
			// available(), so they measure what the stream reports as readable now.
			if (fileStream != null) {
				// The stream is wrapped so that mark and reset work whatever stream the caller
				// passed. mark(1) allows one byte to be read to test for emptiness and then pushed
				// back.
				fileStream = new BufferedInputStream(fileStream);
				fileStream.mark(1);
				if (fileStream.read() == -1) {
					return "{\"reason\":\"fileStream is empty\",\"status\":\"failure\"}";
				}
				fileStream.reset();
				// Exactly 209,715,200 available bytes passes; one byte more is rejected before
				// anything is sent.
				if (fileStream.available() > M200) {
					return "{\"reason\":\"max file size is 200M\",\"status\":\"failure\"}";
				}
			}

			// Only business unit "file" with a stream is redirected. For example, 10,485,760
			// available bytes switches to UPLOAD_BIGFILE_URL and 10,485,759 keeps the caller's
			// uploadUrl. The fileString and url forms never switch.
			if ("file".equals(bussinessUnit) && fileStream != null
					&& fileStream.available() >= M10) {
				uploadUrl = ServicesProperty.UPLOAD_BIGFILE_URL;
			}

			HttpPost httppost = new HttpPost(uploadUrl);

			long start = System.currentTimeMillis();
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Consts.UTF_8);

			// At most one content part is added, chosen in the order fileString, stream, url. If
			// all three are null, only the metadata fields are sent.
			if (fileString != null) {
				builder.addTextBody("fileString", fileString, TEXT_PLAIN_UTF8);
			} else if (fileStream != null) {
				// The part's file name comes from getFileName. For example, "img/a.png" sends
				// "a.png", and a name without a dot sends an empty file name.
				builder.addBinaryBody("file", fileStream,
						ContentType.MULTIPART_FORM_DATA, getFileName(fullName));
			} else if (url != null) {
				builder.addTextBody("url", url);
			}

			builder.addTextBody("bussinessUnit", bussinessUnit);
			builder.addTextBody("fullName", fullName);
			builder.addTextBody("overWrite", String.valueOf(overWrite));

			// Each process command becomes its own "process" field, in array order. A null or
			// empty array adds none.
			if (process != null && process.length > 0) {
				for (final String pro : process) {
					builder.addTextBody("process", pro);
				}
			}

			builder.addTextBody("convertSync", String.valueOf(convertSync));
			builder.addTextBody("convertHtmlSync",
					String.valueOf(convertHtmlSync));
			builder.addTextBody("fillBlank", String.valueOf(fillBlank));

			httppost.setEntity(builder.build());

			// Unlike qiniuResponseHandler, this handler ignores the status code, so error bodies
			// are returned to the caller as the result. A reply without a body gives null.
			ResponseHandler<byte[]> handler = new ResponseHandler<byte[]>() {
				public byte[] handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) {

						return EntityUtils.toByteArray(resEntity);
					} else {
						LOGGER.info("ERROR: return false");
						return null;
					}

				}
			};
			byte[] response = httpclient.execute(httppost, handler);
			if (response != null) {
				// Decoded as UTF-8, whatever the platform default charset.
				resMsg = new String(response, Consts.UTF_8);
				LOGGER.info("return: " + resMsg);
			}
			// Elapsed milliseconds are measured from the start of form building, so the validation
			// steps above are not counted.
			LOGGER.info("per end time: " + (System.currentTimeMillis() - start));
		} finally {
			// Errors from closing the client are logged and swallowed, so closing the stream below
			// still runs.
			try {
				if (httpclient != null) {
					httpclient.close();
				}
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
			// The caller's stream is closed here, after sending or a failure found before it, so
			// callers must not reuse it. Close errors are logged, not thrown.
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}
		}
		// Null when the reply had no body; otherwise the body text, whatever the HTTP status was.
		return resMsg;
	}

	/**
	 * Takes the text after the last "/" if that slash is past index 0, or else after the last
	 * backslash on the same rule. "/x.jpg" is returned whole, and a dot anywhere makes the
	 * extension non-empty: "v1.2/readme" returns "readme".
	 */
	private static String getFileName(String fullName) {
		if (!"".equals(getExtension(fullName))) {
			if (fullName.lastIndexOf("/") > 0) {
				return fullName.substring(fullName.lastIndexOf("/") + 1);
			} else if (fullName.lastIndexOf("\\") > 0) {
				return fullName.substring(fullName.lastIndexOf("\\") + 1);
			} else {
				return fullName;
			}
		} else {
			return "";
		}

	}

	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz", and "name." gives an empty
	 * string, which getFileName treats as having no extension. A null name throws
	 * NullPointerException.
	 */
	private static String getExtension(String fileName) {
		int dotPos = fileName.lastIndexOf(".");
		if (dotPos == -1) {
			return "";
		} else {
			return fileName.substring(dotPos + 1);
		}
	}

}
