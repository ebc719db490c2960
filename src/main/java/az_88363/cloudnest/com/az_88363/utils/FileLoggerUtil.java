/*
 * Appends time-stamped text lines to one log file per day in a fixed folder on external storage,
 * creating the folder when needed. The two shared date formatters name the file and stamp each
 * line. Because the method is synchronized, two calls never write at the same time or use the
 * shared formatters together.
 */
package az_88363.cloudnest.com.az_88363.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLoggerUtil {
    static final String TAG = "FileLoggerUtil";
    static final String baseFilePath = "/az_log/";
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    public static SimpleDateFormat sdf2 =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;

    /**
     * Appends data, stamped with the time, to today's log file under baseFilePath on external
     * storage and returns that file's path.
     */
    public static synchronized String saveToFile(String data, Context context){
        // One instant feeds both the file name and the line stamp, so a line's stamp always
        // matches the file it lands in, even across midnight.
        Date now = new Date();
        File dir = new File(Environment.getExternalStorageDirectory() + baseFilePath);
        dir.mkdirs();
        File file = new File(dir, sdf.format(now) + ".txt");
        // Append mode keeps the day's earlier lines; a failed write is only logged, and the path
        // is still returned.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(sdf2.format(now) + " " + data + "\n");
        } catch (IOException e) {
            Log.e(TAG, "saveToFile " + file, e);
        }
        return file.getAbsolutePath();
    }
}
