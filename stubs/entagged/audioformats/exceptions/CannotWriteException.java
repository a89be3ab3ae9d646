// Stand-in for entagged's CannotWriteException: a changed tag can't be written to its file.
package entagged.audioformats.exceptions;

public class CannotWriteException extends Exception {
    public CannotWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
