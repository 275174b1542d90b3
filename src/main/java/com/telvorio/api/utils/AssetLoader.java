/*
 * Reads a packaged asset fully into a String, accepting either a Resources object or a Context
 * that supplies one.
 */
package com.telvorio.api.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {

    public static String LoadAssetAsString(Resources resources, String file_name) throws IOException
    {
        AssetManager asset_man = resources.getAssets();
        InputStream input_stream = asset_man.open(file_name);

        // Copies in 8 KB chunks until read returns -1, so assets of any length are read whole.
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
        int count;
        while ((count = input_stream.read(buffer)) != -1) {
            output_stream.write(buffer, 0, count);
        }
        output_stream.close();
        input_stream.close();
        // The bytes are decoded with the platform default charset.
        return output_stream.toString();
    }

    public static String LoadAssetAsString(Context context, String file_name) throws IOException {
        return LoadAssetAsString(context.getResources(),file_name);
    }
}
