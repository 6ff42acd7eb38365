/*
 * Holds one shared constant, a slash-delimited temporary directory path segment for video
 * compression.
 */
package app.frantic.kplcompressor.videocompression;

public class Config {
    public final static String VIDEO_COMPRESSOR_TEMP_DIR = "/Temp/";

}
