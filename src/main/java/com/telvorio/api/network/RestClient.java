/*
 * Defines the abstract HTTP client that every request is sent through, plus the value types that
 * carry image options and results. Each Request subclass picks one of the four verb methods in its
 * doRequest, and a concrete client implements them. onParseResponseDefault turns a response stream
 * into a Response. It chooses between a PDF document, base64 text with a thumbnail, a decoded
 * bitmap or plain text, based on the URL suffix, the content type and the ImageType the request
 * carries. The NetworkContext given at construction is kept for subclasses.
 */
package com.telvorio.api.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.requests.DeleteRequest;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.PostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.BitmapUtils;
import com.sun.pdfview.PDFFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.sf.andpdf.nio.ByteBuffer;

/**
 *
 * This class acts as an abstraction level for any potential HTTP client which might be
 * used for this purpose.
 *
 */
public abstract class RestClient {
    private static String TAG = "HttpRestClient";

    public static final String USER_AGENT = "User-Agent";
    public static final String X_CSRF_TOKEN = "X-CSRFToken";
    public static final String X_HV_API_ERROR = "X-HvApi-Error";

    /**
     * Chooses how an image body is returned: ANDROID_BITMAP decodes it into the response image,
     * while BASE64 puts the encoded bytes in the content and a 256 by 256 thumbnail in the image.
     */
    public enum ImageTypeEnum {
        ANDROID_BITMAP,
        BASE64
    }

    /**
     * This wraps many aspects of parsing an images response stream.
     */
    public static class ImageType {
        final ImageTypeEnum type;
        /**
         * Sampling factor handed to the bitmap decoder; 1 keeps the full size.
         */
        final int downsample;

        public ImageType() {
            type = ImageTypeEnum.ANDROID_BITMAP;
            downsample = 1;
        }

        public ImageType(ImageTypeEnum type) {
            this.type = type;
            downsample = 1;
        }

        /**
         * BASE64 encodes the raw bytes and never applies the factor, so any downsample other than
         * 1 is refused: ImageType(BASE64, 2) throws, while ImageType(ANDROID_BITMAP, 2) is
         * accepted.
         */
        public ImageType(ImageTypeEnum type, int downsample) {
            if (type == ImageTypeEnum.BASE64 && downsample != 1) {
                throw new RuntimeException("Cannot downsample base64 images.");
            }
            this.type = type;
            this.downsample = downsample;
        }
    }

    protected final NetworkContext networkContext;


    /**
     * Builds a slash-separated string of app name, the literal Android, OS release, manufacturer
     * and model joined by a hyphen, device name and app version. It relies on
     * TelvoRioApi.getAppInfo() returning a value on each call.
     */
    public static String getUserAgent(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(TelvoRioApi.getAppInfo().getAppName()).append("/")
                .append("Android")
                .append("/").append(Build.VERSION.RELEASE)
                .append("/").append(Build.MANUFACTURER).append('-').append(Build.MODEL)
                .append("/").append(Build.DEVICE)
                .append("/").append(TelvoRioApi.getAppInfo().getApplicationVersion(context));
        return sb.toString();
    }

    public RestClient(NetworkContext networkContext) {
        this.networkContext = networkContext;
    }


    /**
     * A response object containing the result of the http call's HTTP status code.
     */
    public static class Response {
        /**
         * Negative codes lie outside the HTTP status range and mark outcomes detected on the
         * client. onParseResponseDefault sets BAD_RESPONSE when the body is too large to read.
         */
        static final int BAD_DOMAIN_OR_CSRF = -2;
        static final int BAD_RESPONSE = -1;
        /**
         * Each constructor fills only some of code, content, image and extra, and the rest keep
         * these defaults, so callers check the field their response path produced.
         */
        int code = 0;
        String content = null;
        Bitmap image = null;
        Object extra = null;

        /**
         * Null until a client calls setHeaderFields; no constructor sets it.
         */
        Map<String, List<String>> headerFields = null;

        public void setHeaderFields(Map<String, List<String>> headerFields) {
            this.headerFields = headerFields;
        }

        public Response(int code, Bitmap image) {
            this.code = code;
            this.content = null;
            this.image = image;
        }

        public Response(int code, String content, Bitmap thumbnail) {
            this.code = code;
            this.content = content;
            this.image = thumbnail;
        }

        /**
         * Used for PDF results, where extra holds the PDFFile, or null if parsing failed; content
         * and image stay null.
         */
        public Response(int code, Object extra) {
            this.code = code;
            this.extra = extra;

        }

        public Response(int code, String content, String extra) {
            this.code = code;
            this.content = content;
            this.extra = extra;
            this.image = null;
        }

        public Response(int code, String content) {
            this.code = code;
            this.content = content;
            this.image = null;
        }

        public int getCode() {
            return code;
        }

        public String getContent() {
            return content;
        }

        public Bitmap getImage() {
            return image;
        }

        public Object getExtra() {
            return extra;
        }

        public Map<String, List<String>> getHeaderFields() {
            return headerFields;
        }
    }


    public abstract Response doPost(Context context, PostRequest request) throws IllegalStateException, IOException;

    public abstract Response doPut(Context context, PostRequest request) throws IllegalStateException, IOException;


    public abstract Response doGet(Context context, GetRequest request) throws IllegalStateException, IOException;


    public abstract Response doDelete(Context context, DeleteRequest request) throws IllegalStateException, IOException;



    /**
     * Helper method to parse a document request
     *
     * @param entity the raw document bytes
     * @return PDFFile or null in case of an invalid document
     */
    public PDFFile getDocument(byte[] entity) {

        // Any exception during parsing is caught and logged, so callers get null instead of an
        // exception.
        PDFFile doc = null;
        try {
            doc = new PDFFile(ByteBuffer.wrap(entity));
        } catch (Exception e) {
            if (Log.isE) {
                Log.e("PDFDocument", "Error " + e.getMessage());
            }
        }

        return doc;
    }


    /**
     * The default response parsing code for all clients.
     *
     * @return A {@link Response} object for the given index stream
     * @throws IOException
     */
    protected Response onParseResponseDefault(Request request, InputStream indexStream, String contentType, int statusCode) throws IOException {
        Response response = null;
        
        // The requested mode may be lowered to ANDROID_BITMAP below, while calledImageType still
        // supplies the downsample factor.
        ImageType calledImageType = request.getImageType();
        ImageTypeEnum imageType = calledImageType.type;
        String url = request.getUrl();

        // Only the URL is checked here, so a URL ending in .pdf or .pdf/ is parsed as a document
        // whatever its content type. A failed parse still yields a response with the status code
        // and a null extra.
        if (url.endsWith(".pdf") || url.endsWith(".pdf/")) {
        	byte[] contents = BitmapUtils.convertStreamToByteArray(indexStream);
        	PDFFile file = getDocument(contents);
        	
        	response = new Response(statusCode, file);
        	return response;

        } else if (contentType.contains("image") && imageType == ImageTypeEnum.BASE64) {
            Bitmap bitmap = null;
            try {
                // The whole body is read into memory once, and both the base64 text and the 256 by
                // 256 thumbnail are derived from those bytes.
                byte[] contents = BitmapUtils.convertStreamToByteArray(indexStream);
                String base64 = BitmapUtils.convertToBase64String(contents);
                bitmap = BitmapUtils.convertByteArrayToBitmap(contents, 256,256);

                response = new Response(statusCode, base64, bitmap);
            } catch (OutOfMemoryError e) {
                // The content from the indexStream could not be loaded into memory, so just try to do bitmap loading
                if (Log.isW) {
                    Log.w(TAG, "Out of memory, falling back on android bitmap...");
                }
                // After an OutOfMemoryError the mode switches so the next block retries by
                // decoding the stream directly. For example, an image/png body requested as BASE64
                // that runs out of memory ends as a bitmap response, or as text if decoding yields
                // null.
                System.gc();
                imageType = ImageTypeEnum.ANDROID_BITMAP;
            } finally {
                // The stream is closed here only when a response was built; on the fallback path
                // it stays open for the readers below.
                if (response != null) {
                    indexStream.close();
                }
            }

            if (response != null) {
                return response;
            }
        }

        // Octet-stream bodies are also tried as bitmaps. When decoding returns null, control falls
        // through to the text reader instead of failing.
        if ((contentType.contains("image") || contentType.contains("application/octet-stream"))
                && imageType == ImageTypeEnum.ANDROID_BITMAP) {
            Bitmap bitmap = BitmapUtils.convertStreamToBitmap(indexStream, calledImageType.downsample);
            if (bitmap != null) {
                response = new Response(statusCode, bitmap);
                return response;
            }
        }

        String responseString = "";
        try {
            responseString = BitmapUtils.convertStreamToString(indexStream);
        } catch (OutOfMemoryError e) {
            if (Log.isE) {
                Log.e(TAG, "Received a massive response.  There must have been a server error");
            }
            // A body too large to hold as a string gives code -1 and empty content instead of an
            // error, so callers must treat -1 as a failure.
            statusCode = Response.BAD_RESPONSE; 
        }
        indexStream.close();
        response = new Response(statusCode, responseString);

        return response;
    }
}
