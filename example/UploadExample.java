import java.io.File;
import java.io.FileInputStream;

import com.selrevio.dfs.client.util.UploadFile;

/**
 * Calls each job of UploadFile once with the file named on the command line, against the
 * service named in example/dfs_upload_conf.properties, and prints what the service answers.
 */
public class UploadExample {

	/** 通用上传地址: the general upload address, which callers pass themselves */
	private static final String UPLOAD_URL = "http://127.0.0.1:18080/upload";

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		String name = file.getName();

		System.out.println("upload: " + UploadFile.upload(UPLOAD_URL, "file",
				"example/" + name, true, new FileInputStream(file),
				new String[] { "resize,w_100" }));
		System.out.println("upload text: " + UploadFile.upload(UPLOAD_URL,
				"doc", "example/hello.txt", true, "你好, DFS", null, false, true));
		System.out.println("uploadUrl: " + UploadFile.uploadUrl(UPLOAD_URL,
				"url", "example/" + name, true, file.toURI().toString(), null,
				false, false));
		System.out.println("uploadToQiniu: "
				+ UploadFile.uploadToQiniu(file, "example/" + name));
		System.out.println("uploadVideo: "
				+ UploadFile.uploadVideo(file, "a.mp4", "demo", null));
		System.out.println("asyncUploadVideo: " + UploadFile.asyncUploadVideo(
				file, "b.mp4", "demo", "3600", "course"));
		System.out.println("uploadTCodeVideo: " + UploadFile.uploadTCodeVideo(
				file, "c.mp4", "demo", null, "course", "HD", "1500"));
		System.out.println("transCodeVideo: " + UploadFile.transCodeVideo(
				"a.mp4", "a-hd.mp4", "demo", null, "course", "HD", "1500"));
		System.out.println("deleteVideo: "
				+ UploadFile.deleteVideo("a.mp4", "demo", null));
		System.out.println("batchDeleteVideo: " + UploadFile.batchDeleteVideo(
				new String[] { "b.mp4", "c.mp4" }, "demo"));
	}

}
