package az_88363.cloudnest.com.az_88363.utils;

import android.content.Context;

import java.text.SimpleDateFormat;

public class FileLoggerUtil {
    static final String TAG = "FileLoggerUtil";
    static final String baseFilePath = "/az_log/";
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must not be used from several
     * threads at once.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    public static SimpleDateFormat sdf2 =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;

    public static String saveToFile(String data, Context context){
        return "";
    }
}
