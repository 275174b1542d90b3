/*
 * Uploads one file as a multipart form and reports progress as whole percentages. getRequestBody
 * builds three parts and wraps them in a CountingRequestBody that calls onRequestProgress as bytes
 * are written. That method turns byte counts into a percentage and passes on only changes to the
 * listener set through setProgressListener. The file part's media type comes from the question
 * type and the file name.
 */
package com.telvorio.api.network.requests;

import com.telvorio.api.model.Question;
import com.telvorio.api.network.CountingRequestBody;
import com.telvorio.api.network.ProgressListener;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class FilePostRequest extends PostRequest implements ProgressListener, CountingRequestBody.Listener {
    private static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=US-ASCII");
    final String CRLF = "\r\n"; // Line separator required by multipart/form-data.
    final String charset = "US-ASCII";
    final File file;
    final Question.Type type;
    final String boundary;
    String url;
	/**
	 * Last percentage passed on; it starts at 0, so a first report of 0 percent is not forwarded.
	 */
	long lastPercentage;
    long length;

    public FilePostRequest(String url, File file, Question.Type type, boolean useEntity) {
        super(url);
        // The full URL is kept here because the superclass keeps only the scheme, host and port.
        this.url = url;
        this.file = file;
        this.type = type;
        this.boundary = Long.toHexString(System.currentTimeMillis());
    }

    @Override
    public RequestBody getRequestBody() throws IOException {
        RequestBody body = RequestBody.create(MEDIA_TYPE_TEXT, "media");
        Headers headers = Headers.of("Content-Disposition", "form-data; name=\"type\"",
                "Content-Transfer-Encoding", "8bit");
        RequestBody body2 = RequestBody.create(MediaType.parse(getFileContentType(file)), file);
        // The file part is named video for VIDEO questions and verbal for every other type, with
        // the file's own name as the filename.
        Headers headers2 = Headers.of("Content-Disposition", "form-data; name=\""
                + (type == Question.Type.VIDEO ? "video" : "verbal") + "\"; filename=\"" + file.getName() + "\"",
                "Content-Transfer-Encoding", "binary");

        RequestBody body3 = RequestBody.create(MEDIA_TYPE_TEXT, file.getName());
        Headers headers3 = Headers.of("Content-Disposition", "form-data; name=\"filename\"",
                "Content-Transfer-Encoding", "8bit");


        body = new MultipartBuilder()
                .type(MediaType.parse(getContentType()))
                .addPart(headers, body)
                .addPart(headers2, body2)
                .addPart(headers3, body3)
                .build();
        // Wrapping the built body is what drives onRequestProgress while the upload is written.
        body = new CountingRequestBody(body, this);

        return body;
    }

    private String getFileContentType(File file) {
        String mediaPartName;
        // VIDEO and AUDIO choose only by file name suffix. Other types let URLConnection guess
        // from the name and use application/octet-stream when it cannot.
        if (type == Question.Type.VIDEO) {
            mediaPartName = file.getName().endsWith("mp4") ? "video/mp4" : "video/3gpp";
        } else if (type == Question.Type.AUDIO) {
            mediaPartName = file.getName().endsWith("aac") ? "video/aac" : "video/m4a";
        } else {
        	mediaPartName = URLConnection.guessContentTypeFromName(file.getName());
        	if (mediaPartName == null) {
        		mediaPartName = "application/octet-stream";
        	}
        }

        return mediaPartName;
    }

    @Override
    public String getContentType() {
        return "multipart/form-data";
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void onProgress(int progress) {
    	getProgressListener().onProgress(progress);
	}

    @Override
    public void onRequestProgress(long bytesWrittenSoFar, long totalBytesToWrite) {
        int percentage = 0;

        // A total of zero or less leaves 0 and avoids dividing by zero. Example: 1023 of 2048
        // bytes gives 49.95, which the cast truncates to 49.
        if (totalBytesToWrite > 0) {
            percentage = (int) (bytesWrittenSoFar / (float)totalBytesToWrite * 100);
        }

        // Only a change in the whole percentage is forwarded, so many small writes within one
        // percent give a single callback.
        if (percentage != lastPercentage) {
            if (listener != null) {
                listener.onProgress(percentage);
            }
            lastPercentage = percentage;
        }
    }
}
