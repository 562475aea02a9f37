package com.ralnevan.android.cn.downloadmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The <code>ResourceStorage</code> provides a series of interface for the resource stored in the phone's inner 
 * storage or sdcard. You can save resources as file and load resource into byte array.
 */
public class ResourceStorage {
    
    /**
     * 
     * Save the resource as a file.
     * <p>
     * Save the given bytes to the specified file. Missing parent directories are created.
     * If writing fails, the file is removed.<br>
     * <br>
     * 
     * @param filePath
     *            The absolute path and the file name.
     * @param data
     *            The bytes to save.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void saveResource(String filePath, byte[] data)
            throws FileNotFoundException, IOException {

        // Any existing file is deleted first, so the new file never keeps bytes from older, longer
        // content.
        File file = new File(filePath);
        // If the file exits, we remove it.
        if (file.exists()) {
            file.delete();
        }
        // Create the corresponding directory: XXX/XXX/
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        file.createNewFile();
        // Guard to ensure the corresponding directory exists when createNewFile() is called.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(file);
            } catch (Exception e) {
                // Rethrown so the outer catch below also removes the new, empty file when the
                // stream cannot be opened.
                throw e;
            }

            out.write(data);

        } catch (Exception e) {
            // Remove if exception occurs.
            file.delete();
            // The caller still sees the failure, and no partly written file is left behind.
            throw e;
        } finally {
            if (out != null) {
                try {
                    // Flush sits in its own try so that close runs even if flush throws.
                    out.flush();
                } finally {
                    out.close();
                }
            }
        }

    }

    /**
     * 
     * Load the resource as a byte array.
     * <p>
     * Load file byte data
     * 
     * @param filePath
     *            The absolute path and the file name.
     * @return Return the constructed byte array.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] loadStorage(String filePath)
            throws FileNotFoundException, IOException {

        // Construct the file.
        File file = new File(filePath);
        if (!file.exists()) {
            // A missing path fails here, before any stream is opened.
            throw new FileNotFoundException("文件不存在！filePath: " + filePath);
        }
        // Construct the buffer for the expected file size.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized from the length at this moment, and the loop copies into it in
            // chunks of up to 64 KiB. A 150000-byte file arrives as at most 65536 + 65536 + 18928
            // bytes, though read may return fewer per call.
            byte[] resourceBuffer = new byte[(int) file.length()];
            int offset = 0;
            byte[] temp = new byte[1024 * 64];
            int length = 0;
            while ((length = fis.read(temp)) != -1) {
                System.arraycopy(temp, 0, resourceBuffer, offset, length);
                offset += length;
            }
            return resourceBuffer;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

    }
}
