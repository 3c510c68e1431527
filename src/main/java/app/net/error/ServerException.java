package app.net.error;

/**
 * Thrown when a server request fails.
 * It carries an error code describing the cause of the problem.
 */
public class ServerException extends Exception {
    private Integer errorCode;
    /**
     * Carries a numeric code that request() copies into the result object.
     */
    public ServerException(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }
}
