/*
 * Shared base for subtitle parsers, which run parse() on a worker thread and send results back to
 * the thread that called start(). Subclasses read the file, decode it with mEncoding and call
 * postLine, postException or postFinished. Each of these is posted through a Handler made in
 * start(), so the SubtitleParser callbacks run on that thread. A finished callback is always
 * posted after parse() returns, even after an error, and reports whether the work was cancelled.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.mozilla.universalchardet.UniversalDetector;

public abstract class BaseParser
{
    /**
     * Set by cancel() from the caller's thread. Subclasses check it between lines and stop early.
     */
    protected boolean isCancelled = false;
    protected String mEncoding = null;

    protected Handler mHandler;

    protected SubtitleParser mSubtitleParser;

    public BaseParser(SubtitleParser subtitleParser)
    {
        mSubtitleParser = subtitleParser;
    }

    protected abstract void parse();

    public void start()
    {
        // The Handler is bound to the calling thread's Looper. start() must be called on a thread
        // that has one, and before any post method is used.
        mHandler = new Handler();

        new ParserThread().start();
    }

    public void cancel()
    {
        isCancelled = true;
    }

    public void setEncoding(String enc)
    {
        mEncoding = enc;
    }

    protected class ParserThread extends Thread
    {
        @Override
        public void run()
        {
            parse();

            postFinished();
        }
    }

    protected void postLine(final SubtitleLine line)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mSubtitleParser.onLineParsed(line);
            }
        });
    }

    protected void postFinished()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mSubtitleParser.onFinished(isCancelled);
            }
        });
    }

    protected void postException(final Exception e)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mSubtitleParser.onError(e);
            }
        });
    }

    protected byte[] readFile(File file) throws IOException
    {
        byte[] subtitle;

        subtitle = FileUtils.readFileToByteArray(file);
        // A null encoding, or the value "Auto Detect", triggers detection from the file content.
        if (mEncoding == null || mEncoding.equals("Auto Detect"))
        {
            mEncoding = detectEncoding(subtitle);
        }

        // An unknown or unsupported charset name is cleared. Decoding then falls back to the
        // platform default instead of throwing.
        if (mEncoding != null && !Charset.isSupported(mEncoding))
        {
            Log.i("libsubtitle", "The detected charset is not supported: " + mEncoding);
            mEncoding = null;
        }

        return subtitle;
    }

    private static String detectEncoding(byte[] data)
    {
        String detected = null;

        if (data != null)
        {
            UniversalDetector chardetect = new UniversalDetector(null);
            chardetect.handleData(data, 0, data.length);
            chardetect.dataEnd();
            String charset = chardetect.getDetectedCharset();
            Log.d("libsubtitle", "Detected Charset: " + charset);
            // Returns null when the detector reaches no result, and readFile then leaves the
            // encoding unset.
            detected = chardetect.getDetectedCharset();
        }

        return detected;
    }
}
