/*
 * Records logcat output into a text file in the app's external files directory, but only when a
 * marker file exists on external storage. getInstance creates one shared instance, whose
 * constructor checks the marker once. startRecord launches a logcat process, and saveLogToFile
 * reads its output on a TaskExecutor task, writing lines that pass the tag filter to the file and
 * to an optional listener. logcatProcess, writer and fileName are instance state reused across
 * startRecord calls: a new call destroys the previous process, closes the previous writer and
 * starts a new file name.
 */
package util.logcat;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.common.DateUtil;
import app.common.LogWriter;

import core.AppInfo;

import task.Reporter;
import task.TaskExecutor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 用执行logcat命令的方式，保存当前应用程序的日志信息
 */
public class LogcatRecorder {

    /**
     * Created lazily by getInstance, and keeps the Context from the first call for the life of the
     * process.
     */
    private static LogcatRecorder instance;

    private Context context;

    private Process logcatProcess;
    private String fileName = "";

    private BufferedWriter writer = null;


    /**
     * Fixed at construction; when the marker is missing, startRecord returns at once and no
     * process or file is ever created.
     */
    private final boolean enabled;

    private static String LOG_TAG = "LogcatFile";

    private LogcatRecorder(Context ctx) {
        context = ctx;
        enabled = hasRecordMarker(ctx);
    }

    /**
     * 启动logcat进程，把日志内容写入到log文件
     * @param listener 每行日志的回调，可为 null
     */
    public void startRecord(LogLineListener listener) {
        if (!enabled) return;

        log("startRecord---logTag:" + logTag +",logLevel:" + logLevel);
        try {
            // The last argument has the logcat form *:<level>, which applies one minimum priority
            // to every tag.
            List<String> progArgList = new ArrayList<String>();
            progArgList.add("logcat");
            progArgList.add("");
            progArgList.add("time");

            progArgList.add("*:" + logLevel);

            List<String> clearProgArgList = new ArrayList<String>();
            clearProgArgList.add("logcat");
            clearProgArgList.add("");

            // The clear command runs first and is not waited on. The previous reader process is
            // then destroyed, so only the newest logcat process feeds a file.
            Runtime.getRuntime().exec(clearProgArgList.toArray(new String[clearProgArgList.size()]));
            if (logcatProcess != null) {
                logcatProcess.destroy();
            }
            logcatProcess = Runtime.getRuntime().exec(progArgList.toArray(new String[progArgList.size()]));

            // startRecord returns right after handing over the stream; all reading happens later
            // on the background task.
            InputStream inputStream = logcatProcess.getInputStream();
            saveLogToFile(inputStream, listener);
        } catch (IOException e) {
            // An exec failure is only logged, and nothing is recorded for this call.
            log("startRecord---exception:" + e.toString());
            e.printStackTrace();
        }
    }

    private boolean hasRecordMarker(Context ctx) {
        // The marker path is the external storage root, then APP_TOOLS, then appKey +
        // "_RecodeLogFile"; for example, appKey demo gives APP_TOOLS/demo_RecodeLogFile. Only the
        // file's existence is checked.
        String appKey = DateUtil.getValue(AppInfo.current.name, ctx);

        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "APP_TOOLS"
                + File.separator + appKey + "_RecodeLogFile";
        return new File(path).exists();
    }

    private void saveLogToFile(final InputStream inputStream,
                               final LogLineListener listener) {
        log("saveLogToCache");
        // Closes the writer from an earlier recording, so its file is released before a new one is
        // opened.
        if (this.writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer = null;
        }

        // Clearing the name forces getFileName to generate a fresh one for this recording.
        fileName = "";

        // Wraps the tag for a substring match; for example, tag Ads kept against a line containing
        // "ADS" matches, because each line is tested case-insensitively.
        final String finalRegex = ".*" + logTag + ".*";
        log("regex:" + finalRegex);

        final String fileName = this.getFileName(); //获取文件名称
        final File externalFilesDir = context.getExternalFilesDir(null);
        // The file sits under getExternalFilesDir(null), and the FileOutputStream below overwrites
        // rather than appends.
        final File file = new File(externalFilesDir, fileName); //创建log文件

        TaskExecutor.submit(new Reporter("uncategorized-LogcatFileHelper") {
            public void execute() {
                BufferedWriter writer = null;
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(
                            file); //文件输出流
                    writer = new BufferedWriter(
                            new OutputStreamWriter(fileOutputStream));
                    // Publishing the writer lets a later saveLogToFile call close it.
                    LogcatRecorder.this.writer = writer;

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(inputStream)); //读取logcat输入流
                    String line;
                    // readLine blocks until logcat prints, and returns null only when the stream
                    // ends, for example after the process is destroyed.
                    while ((line = bufferedReader.readLine()) != null) {
                        //获取日志记录，logTag 非空时按其筛选
                        if (TextUtils.isEmpty(logTag) || Pattern
                                .compile(finalRegex, Pattern.CASE_INSENSITIVE)
                                .matcher(line).find()) {
                            //匹配成功
                            writer.write(line); //写入文件
                            // The listener gets each kept line after it is buffered and before the
                            // CRLF terminator; flushing every line keeps the file current.
                            if (listener != null) {
                                listener.onLogLine(line);
                            }
                            writer.write("\r\n");
                            writer.flush();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by the listener, ends the loop and is
                    // only logged.
                    log("read logcat process failed. message: " + e.getMessage());
                } finally {
                    if (writer != null) {//关闭
                        try {
                            writer.close();
                            writer = null;
                        } catch (IOException e) {
                            // 忽略关闭失败
                        }
                    }
                }
            }
        });

    }

    //////////////////////////Singleton Mode////////////////////////////////////////

    /** Returns single instance of this class */
    public static LogcatRecorder getInstance(Context ctx) {
        // Creates the instance at most once under the class lock; later calls return it regardless
        // of the ctx passed.
        if (instance == null) {
            synchronized (LogcatRecorder.class) {
                if (instance == null) instance = new LogcatRecorder(ctx);
            }
        }
        return instance;
    }

    private void log(String content) {
        LogWriter.log(LOG_TAG,content);
    }

    private void generateFileName() {
        log("generateFileName");
        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("");
        // The name is the formatted current time followed by "_log.txt".
        fileName = sdf.format(new Date(now)) + "_log.txt";
    }

    /**
     * Both fields start empty: an empty logTag disables filtering in saveLogToFile, and logLevel
     * is appended to the *: filter in startRecord.
     */
    private String logTag = "";

    private String logLevel = "";

    private String getFileName() {
        log("getFileName");
        // A name is generated only when the field is empty, so it is reused until saveLogToFile
        // clears it.
        if (fileName.equals("")) {
            generateFileName();
        }
        log("getFileName---fileName:" + fileName);
        return fileName;
    }

    /**
     * 回调接口，用于传递读取到的日志行
     */
    public interface LogLineListener {
        /**
         * 回调处理每行日志
         *
         * @param log 日志行
         */
        void onLogLine(String log);
    }
}
