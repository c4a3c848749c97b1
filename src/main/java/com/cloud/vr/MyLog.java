/*
 * Static logging helper: i, d and e always write to Android logcat. They also append a line to
 * Log.txt in a directory under external storage, but only when file logging has been enabled and
 * the level passes currentStage. The class initializer picks that directory once; if storage is
 * not mounted the path stays empty and file writes are skipped. Appends go through one
 * synchronized method, so lines from several threads do not interleave.
 */
package com.cloud.vr;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;

public class MyLog {

    /**
     * Off by default; only setLogWriteToFileEnable turns on the file copy, and logcat output is
     * unaffected either way.
     */
    private static Boolean localLogEnable = false;//是否打印到文件标志符

    private static String MYLOG_PATH_SDCARD_DIR = "";//日志文件路径

    private static int SDCARD_LOG_FILE_SAVE_Nums = 3;//保存天数或者小时数

    private static int SDCARD_LOG_FILE_SAVE_DAYS_OR_HOURS = 3;

    private static String templete;

    private static int DATE_OUT_TYPE = 1;//日期格式 0表示按天,1表示按小时

    /*其中每行中，错误(ERROR)>信息(INFO)>调试(DEBUG)）
    通过修改currentStage修改日志输出等级*/

    private static String MYLOGFILEName = "Log.txt";//本类输出的日志文件名称

    public static String UploadTxtFile = "/LogService/V1/uploadTxtFile";
    private static String TempleteContentHeadDate = "yyyy-MM-dd HH:mm:ss.SSS";

    private static int period = 10 * 60 * 1000;

    private static String TAG = "LogService";

    private static final int VERBOSE = 3;//需要打印的所有消息

    private static final int DEBUG = 2;//开发过程需要打印的消息

    private static final int INFO = 1; //重要的信息通知消息

    private static final int ERROR = 0;//比较的关键错误消息

    /**
     * Levels are ordered ERROR 0 < INFO 1 < DEBUG 2 < VERBOSE 3, and a message goes to file when
     * currentStage is at least its level. At VERBOSE every level is written, while at INFO debug
     * lines are dropped.
     */
    private static int currentStage = VERBOSE;//设置当前的输出等级

    private static boolean AllowUpLoadLogFile = false;

    private static String _serviceAdrr;

    private static String _userid;

    private static Timer uploadTimer;

    /***
     * 是否允许本类在Sd卡中写日志文件
     *
     * @param Logenable
     */
    public static void setLogWriteToFileEnable(Boolean Logenable) {
        localLogEnable = Logenable;

    }

    static {
        if (DATE_OUT_TYPE == 0) {
            templete = "yyyy-MM-dd";
        } else
            templete = "yyyy-MM-dd:HH";
        // Runs once at class load, so the directory is decided here; storage mounted later is not
        // used until the process restarts.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {//获取sd卡并配置路径
            File sdCardDir = Environment.getExternalStorageDirectory();//获得根目录
            MYLOG_PATH_SDCARD_DIR = sdCardDir.getAbsolutePath() + "/cybercloudlog/";
            Log.i(TAG, "creat logdir:" + MYLOG_PATH_SDCARD_DIR);
            File file = new File(MYLOG_PATH_SDCARD_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            MYLOG_PATH_SDCARD_DIR = "";
            Log.e(TAG, "sd卡不能使用");
        }
    }

    public static void i(String tag, String msg) {

        Log.i(tag, msg);
        if (currentStage >= INFO) {
            if (localLogEnable) {
                writeLogtoFile("INFO", tag, msg);
            }
        }
    }


    public static void d(String tag, String text) {

        Log.d(tag, text);

        if (currentStage >= DEBUG) {
            if (localLogEnable) {
                writeLogtoFile("DEBUG", tag, text);
            }
        }
    }

    public static void e(String tag, String text) {
        Log.e(tag, text);
        if (currentStage >= ERROR) {
            if (localLogEnable) {
                writeLogtoFile("ERROR", tag, text);
            }
        }
    }

    private static synchronized void writeLogtoFile(String mylogtype, String tag, String text) {//新建或打开日志文件
        // An empty path means external storage was unavailable at class load, and the line then
        // exists only in logcat.
        if (MYLOG_PATH_SDCARD_DIR == "") {
            return;
        }
        Date nowtime = new Date(System.currentTimeMillis());


        // Example line: the Date.toString() text followed by [INFO] [MainTag] :hello.
        String needWriteMessage = nowtime.toString() + "[" + mylogtype + "] [" + tag + "] :" + text;
        File destDir = new File(MYLOG_PATH_SDCARD_DIR);
        // Recreates the directory if it was removed after class initialization.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        File file = new File(MYLOG_PATH_SDCARD_DIR, MYLOGFILEName);

        FileWriter filerWriter = null;
        BufferedWriter bufWriter = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            filerWriter = new FileWriter(file, true);//后面这个参数代表是不是要接上文件中的原来的数据，不进行覆盖
            bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(needWriteMessage);
            bufWriter.newLine();
        } catch (IOException e) {
            Log.e(TAG, "写日志文件出错" + e.getMessage());
        } finally {
            // Closed on the error path too, so a failing write holds no file handle.
            try {
                // Closing the BufferedWriter also flushes it and closes the wrapped FileWriter, so
                // the FileWriter is closed directly only when the wrapping step failed.
                if (bufWriter != null) {
                    bufWriter.close();
                } else if (filerWriter != null) {
                    filerWriter.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "写日志文件出错" + e.getMessage());
            }
        }


    }

    private static String getFileNameWithoutExtension(String fileName) {

        // Returns the text before the first occurrence of Log.txt, e.g. appLog.txt gives app. For
        // a name without it, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return fileName.substring(0, fileName.indexOf("Log.txt"));
    }

}
