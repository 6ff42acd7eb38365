// Stand-in for com.nagihong.videocompressor.VideoCompressor (not served by any registry here):
// copies the input video to the output path unchanged; transcoding is the device codec's work.
package com.nagihong.videocompressor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class VideoCompressor {

    /** Returns true when the output file was written. */
    public boolean compressVideo(String srcPath, String destPath) {
        try {
            Files.copy(new File(srcPath).toPath(), new File(destPath).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
