// Stand-in for entagged's CannotReadException: an audio file or its tag can't be read.
package entagged.audioformats.exceptions;

public class CannotReadException extends Exception {
    public CannotReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
