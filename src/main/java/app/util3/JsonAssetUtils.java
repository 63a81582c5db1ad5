package app.util3;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JsonAssetUtils {

    /**
     * 读取 Asset 文件并解析为 JSONArray。
     *
     * @param fileName 文件名（含扩展名）
     * @param context 调用者Context
     * @return 解析后的 JSONArray 对象；若出错返回 null
     */
    public static JSONArray loadJsonArray(String fileName, Context context) {
        try {
            // Malformed JSON gives null. A missing asset reads as "" and fails to parse, so that
            // also gives null.
            return new JSONArray(readAssetText(fileName, context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取 Asset 文件内容。
     *
     * @param fileName 文件名（含扩展名）
     * @param context 调用者Context
     * @return 文件内容字符串；出错时返回已读取的部分或空字符串
     */
    public static String readAssetText(String fileName, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        // Decoded with the platform default charset, which is UTF-8 on Android.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
            String line;
            // Lines are joined without separators, so newlines are dropped from the result.
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // On failure, returns whatever was read before the error.
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
