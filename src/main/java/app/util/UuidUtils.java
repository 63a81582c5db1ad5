/*
 * Generates a random UUID as 32 lowercase hex characters without hyphens.
 */
package app.util;

import java.util.UUID;

public abstract class UuidUtils {

    /**
     * 生成uuid
     *
     */
    public static String generateUuid() {
        // 去掉 "-"
        return UUID.randomUUID().toString().replace("-","");
    }
}
