/*
 * Reads a content file and hands its input stream to a SimpleContentHandler, either on the calling
 * thread or through an ExclusiveExecutor under a lock name. execute() chooses the path, and run()
 * does the reading. Failures are not thrown. They are stored with catchError so that a caller can
 * rethrow them later through throwError.
 */
package jp.co.evnonix.debonair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.ExclusiveExecutor;

/**
 * Debonair Object Relational Mapping<br>
 * <br>
 * SimpleEntry Reader<br>
 * <br>
 */
public class SimpleMongoContentReader extends SimpleMongoContent implements Runnable {

    // fields

    private ExclusiveExecutor exclusiveExecutor_ = null;
    private String lockName_ = null;

    private File contentFile_ = null;
    private SimpleContentHandler contentHandler_ = null;

    /* in  */public SimpleMongoContentReader(
            ExclusiveExecutor exclusiveExecutor,
            String lockName,
            File contentFile,
            SimpleContentHandler contentHandler) {

        exclusiveExecutor_ = exclusiveExecutor;
        lockName_ = lockName;
        contentFile_ = contentFile;
        contentHandler_ = contentHandler;
    }

    // logics

    /* in  */public void execute() {

        // Locked execution needs both an executor and a lock name. If either is null, the work
        // runs inline on the calling thread.
        if (exclusiveExecutor_ == null ||
                lockName_ == null) {

            this.run();

            return;
        }

        exclusiveExecutor_.execute(this, lockName_);
    }

    /* out */public void run() {

        // A missing file is a silent no-op: the handler is not called and no error is recorded.
        if (!contentFile_.exists()) {
            return;
        }

        InputStream in = null;
        try {

            if (contentHandler_.isGzipStream()) {
                in = new BufferedInputStream(new FileInputStream(contentFile_));
            } else {
                in = new BufferedInputStream(new GZIPInputStream(new FileInputStream(contentFile_)));
            }

            if (contentHandler_.stream(in)) {
                return;
            }

        } catch (IOException e) {

            // run() comes from Runnable and cannot throw checked exceptions, so the error is kept
            // on the inherited field for throwError to rethrow.
            catchError(e);
            Throwables.printStackTrace(e);

            return;
        } catch (Throwable e) {

            catchError(e);
            Throwables.printStackTrace(e);

            return;

        } finally {

            // The stream is released on success and on error alike. It is still null here if
            // opening the file failed.
            Streams.close(in);
        }
    }
}
