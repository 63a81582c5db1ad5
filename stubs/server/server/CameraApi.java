// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's productivity-api, files, live-chat-api endpoints, answered from in-memory state.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The camera part's endpoints: uploading a photo (productivity-api/file/chat_upload), finding the
 * questions on a photo (live-chat-api/question_split), image to text (edu-api/tool/image2text),
 * and the image viewer's / AI erase's drawing-api calls. Uploaded files are kept in memory.
 */
final class CameraApi {

    /** Free HD downloads and erases a user who is not a member gets. */
    static final int FREE_HD_DOWNLOADS = 3;
    static final int FREE_ERASES = 5;

    static final Map<String, byte[]> files = new LinkedHashMap<>();
    static final Map<String, Integer> hdUsed = new LinkedHashMap<>();
    static final AtomicInteger ids = new AtomicInteger();

    static void register(StandInServer s) {
        // multipart: file, assistant_id, from (FileUploader / UploadUtil)
        s.post("productivity-api/file/chat_upload", call -> {
            call.user();
            Map<String, byte[]> parts = multipart(call);
            byte[] file = parts.get("file");
            if (file == null || file.length == 0) throw new StandInServer.ApiError(10002, "no file");
            String id = "f" + ids.incrementAndGet();
            synchronized (files) {
                files.put(id, file);
            }
            BufferedImage image = decode(file);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("file_id", id);
            result.put("file_url", s.baseUrl() + "files/" + id + ".jpg");
            result.put("file_temp_url", s.baseUrl() + "files/" + id + ".jpg");
            result.put("width", image == null ? null : String.valueOf(image.getWidth()));
            result.put("height", image == null ? null : String.valueOf(image.getHeight()));
            result.put("content_length", file.length);
            return result;
        });

        // JSON: img_base64 (data URL), mode (single / generate / multi / judgement ...), rotation,
        // user_id, assistant_id. The questions are the photo's bands: one for the one-question
        // modes, two (top and bottom halves) for the page modes; a photo too small to hold a
        // question (or no picture at all) has none.
        // With a custom base URL (the environment screen) the app sends it under "chatglm/".
        StandInServer.Handler split = call -> {
            BufferedImage image = decode(dataUrl(call.field("img_base64")));
            String mode = String.valueOf(call.field("mode"));
            boolean one = mode.equals("single") || mode.equals("generate") || mode.equals("single_explain");
            boolean isQuestion = image != null && image.getWidth() >= 32 && image.getHeight() >= 32;
            String pageId = "page-" + ids.incrementAndGet();
            List<Map<String, Object>> boxes = new ArrayList<>();
            if (isQuestion) {
                if (one) {
                    boxes.add(box(pageId + "-q1", 0.1f, 0.1f, 0.9f, 0.9f));
                } else {
                    boxes.add(box(pageId + "-q1", 0.05f, 0.05f, 0.95f, 0.5f));
                    boxes.add(box(pageId + "-q2", 0.05f, 0.5f, 0.95f, 0.95f));
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("boxs", boxes);
            result.put("width", image == null ? 0 : image.getWidth());
            result.put("height", image == null ? 0 : image.getHeight());
            result.put("page_id", pageId);
            result.put("is_question", isQuestion);
            result.put("photo_type", mode.equals("judgement") ? "judgement" : one ? "single" : "multi");
            return result;
        };
        s.post("live-chat-api/question_split", split);
        s.post("chatglm/live-chat-api/question_split", split);

        // JSON: img_base64 (data URL), source. The text names what was read: the picture's size.
        // With a custom base URL the app sends it under "chatglm/" as well.
        StandInServer.Handler image2text = call -> {
            BufferedImage image = decode(dataUrl(call.field("img_base64")));
            if (image == null) throw new StandInServer.ApiError(10003, "image cannot be read");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("text", "text of a " + image.getWidth() + "x" + image.getHeight() + " picture");
            result.put("image_urls", List.of());
            return result;
        };
        s.post("edu-api/tool/image2text", image2text);
        s.post("chatglm/edu-api/tool/image2text", image2text);

        // The viewer's HD copy of a generated image (JSON: image_url, conversation_id, history_id,
        // scale). A user who is not a member has FREE_HD_DOWNLOADS of them.
        s.put("drawing-api/v1/image/hd_img", call -> {
            Accounts.User user = call.user();
            String url = call.field("image_url");
            if (url == null || url.isEmpty()) throw new StandInServer.ApiError(10002, "no image_url");
            synchronized (hdUsed) {
                int used = hdUsed.getOrDefault(user.id, 0);
                if (used >= FREE_HD_DOWNLOADS) throw new StandInServer.ApiError(10001, "高清下载次数已用完");
                hdUsed.put(user.id, used + 1);
            }
            String scale = call.field("scale");
            return Map.of("imageUrl", url + (url.contains("?") ? "&" : "?") + "scale=" + (scale == null ? "1" : scale));
        });
        s.get("drawing-api/v1/trial/hd_download", call -> {
            Accounts.User user = call.user();
            synchronized (hdUsed) {
                return Map.of("overCount", Math.max(0, FREE_HD_DOWNLOADS - hdUsed.getOrDefault(user.id, 0)));
            }
        });
        // AI erase: the erases left (the erase itself is sent by the web page that opened it).
        s.get("drawing-api/v1/trial/erase", call -> {
            call.user();
            return Map.of("overCount", FREE_ERASES, "totalCount", FREE_ERASES);
        });
    }

    static Map<String, Object> box(String id, float left, float top, float right, float bottom) {
        Map<String, Object> coords = new LinkedHashMap<>();
        coords.put("lefttop", Map.of("X", left, "Y", top));
        coords.put("righttop", Map.of("X", right, "Y", top));
        coords.put("rightboom", Map.of("X", right, "Y", bottom));
        coords.put("leftboom", Map.of("X", left, "Y", bottom));
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("question_id", id);
        box.put("relatecoords", coords);
        return box;
    }

    /** The bytes of "data:image/...;base64,XXXX" (or plain base64); null if it is not base64. */
    static byte[] dataUrl(String value) {
        if (value == null) return null;
        int comma = value.indexOf(',');
        try {
            return Base64.getMimeDecoder().decode(comma >= 0 ? value.substring(comma + 1) : value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static BufferedImage decode(byte[] bytes) {
        if (bytes == null) return null;
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /** The parts of a multipart/form-data body by name (a file part's bytes, a field's text bytes). */
    static Map<String, byte[]> multipart(StandInServer.Call call) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = call.header("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.body;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0 || headersStart >= body.length) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int from = headersEnd + 4;
                int to = next - 2; // the CRLF before the boundary
                byte[] value = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
