/*
 * Writes timestamped log lines to MIBLog.txt in the app's external files directory. getInstance
 * hands out one shared object. init opens the writer, and until it succeeds, write does nothing.
 */
package com.obvobex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LogFile {

    Context context ;
    private PrintWriter writer ;
    private static LogFile instance ;

    static synchronized LogFile getInstance() {
        if(instance == null )
            instance = new LogFile() ;

        return instance ;
    }
    private LogFile() {
    }

    /**
     * Creates the directory if needed and opens the file. A file whose size check exceeds 5 is
     * truncated by opening it without append; any failure only logs, which leaves writer null.
     */
    void init(Context context) {

        this.context = context ;

        try {
            File logDir = context.getExternalFilesDir(null);
            if( logDir == null ) {
                Log.e("MIBLogFile", "No external files dir defined");
                return ;
            }

            if( logDir.exists() == false )
                logDir.mkdir();

            File f = new File( logDir.getPath() + File.separator + "MIBLog.txt" );
            boolean append = true ;

            double sizeMo = f.length() / (1024 * 1024);
            if( sizeMo > 5) { // will append only if less 5Mo
                Log.d("MIBLogFile", "Log file size (" + f.length() + " Mo) is exceeding 5 Mo => clean it");
                append = false ;
            }

            writer = new PrintWriter(new BufferedWriter(new FileWriter(f, append)));

        }
        catch( Exception e ) {
            Log.e("/MIB/MIBLogFile", "Cannot create MIBLog file: " + e.toString(), e);
        }
    }

    void write( int level, String tag, Object text, Throwable th ) {

        if( writer == null )
            return ;

        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        String date = sdf.format( new Date() );

        try {
            // The line looks like "date/E/tag/ text", with the stack trace on the lines after it.
            writer.printf( "%s/%s/%s/ %s\n", date, levelName(level), tag, text );
            if( th != null )
                th.printStackTrace( writer );

            // Flushing after each entry puts the line on disk before the next call, instead of
            // leaving it in the buffer.
            writer.flush();
        }
        catch( Exception e ) {
            Log.e("/MIB/MIBLogFile", "Error while writing into file: " + e.toString());
        }
    }

    /**
     * Maps android.util.Log priority constants to one letter; any other value is returned as its
     * number, so 42 gives "42".
     */
    private static String levelName(int level)
    {
        switch( level )
        {
            case Log.DEBUG: return "D" ;
            case Log.ERROR: return "E" ;
            case Log.INFO:  return "I" ;
            case Log.ASSERT:return "A" ;
            case Log.VERBOSE:return "V" ;
            case Log.WARN:  return "W" ;
        }
        return String.valueOf(level);
    }

}
