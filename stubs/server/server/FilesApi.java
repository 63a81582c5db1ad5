// Stand-in for the app's backend (not served; tests and runs use it on loopback): serves the uploaded files back.
package server;

/**
 * files/: the uploaded files themselves (the file_url chat_upload answers, CameraApi keeps the bytes),
 * so a page or the app can load an uploaded image again (preview, save to the gallery).
 */
public final class FilesApi {
    static void register(StandInServer s) {
        s.get("files/{name}", call -> {
            String name = call.param("name");
            int dot = name.lastIndexOf('.');
            byte[] bytes;
            synchronized (CameraApi.files) {
                bytes = CameraApi.files.get(dot < 0 ? name : name.substring(0, dot));
            }
            if (bytes == null) throw new StandInServer.ApiError(404, 404, "no file " + name);
            return new StandInServer.Raw(name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        });
    }

    /** A file as if uploaded (for pages that show an image the user has on the server); returns its url. */
    public static String put(StandInServer s, String id, byte[] bytes) {
        synchronized (CameraApi.files) {
            CameraApi.files.put(id, bytes);
        }
        return s.baseUrl() + "files/" + id + ".jpg";
    }
}
