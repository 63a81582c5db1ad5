package com.torrator.qingyan;

/**
 * IDs for XML resources, regenerated together with the resource table.
 */
public final class R$xml {
    public static int backup_rules = 2132148224;
    public static int data_extraction_rules = 2132148225;
    public static int file_paths = 2132148226;
    public static int jshare_file_provider_paths = 2132148229;
    public static int network_security_config = 2132148230;

    private R$xml() {
    }
}
