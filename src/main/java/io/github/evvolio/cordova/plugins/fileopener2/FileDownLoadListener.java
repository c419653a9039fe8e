/*
 * Records how a download ended: completed sets success to true, and error sets it to false and
 * keeps the message and exception. Success stays null until either is called, so null means no
 * outcome yet.
 */
package io.github.evvolio.cordova.plugins.fileopener2;

/**
 * downloaded listener
 */
public class FileDownLoadListener {

    private Boolean success = null;
    private String errorMsg = null;
    private Throwable throwable = null;

    public Boolean getSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    protected void completed(String savedFilePath) {
        this.success = true;
    }

    protected void error(String errorMsg, Throwable throwable) {
        this.success = false;
        this.errorMsg = errorMsg;
        this.throwable = throwable;
    }
}
