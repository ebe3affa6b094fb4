/*
 * Unchecked exception that wraps an IOException and also keeps the file involved.
 */
package app.io;

import java.io.File;
import java.io.IOException;

public class FileIoException extends RuntimeException {

    private final File file;

    public FileIoException(String message, IOException cause, File file) {
        super(message, cause);
        this.file = file;
    }
}
