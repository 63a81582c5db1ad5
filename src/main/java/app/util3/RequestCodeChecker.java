package app.util3;

/**
 * 请求码校验工具类
 */
public final class RequestCodeChecker {
    /**
     * Stateless singleton. It matches only the exact values 1001 for camera and 1004 for album.
     */
    public static final RequestCodeChecker INSTANCE = new RequestCodeChecker();

    /**
     * 检查是否为相机请求
     * @param requestCode 请求码
     * @return 是否匹配
     */
    public final boolean isCameraRequest(int requestCode) {
        return requestCode == 1001;
    }

    /**
     * 检查是否为相册请求
     * @param requestCode 请求码
     * @return 是否匹配
     */
    public final boolean isAlbumRequest(int requestCode) {
        return requestCode == 1004;
    }
}
