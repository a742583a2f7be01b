/*
 * Carries the details of a failure as mutable public fields with matching getters and setters: a
 * message, a numeric code, the exception, and two untyped slots for payload and tag. Until a
 * setter runs, the references are null and the code is zero.
 */
package app.dns;

public class ErrorInfo{

    public String message;
    public Object data;
    public Exception error;
    public Object tag;
    public int code;

    public String getMessage() {
        return this.message;
    }

    public void setError(Exception exception) {
        this.error = exception;
    }

    public void setData(Object object) {
        this.data = object;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setMessage(String s) {
        this.message = s;
    }

    public Object getTag() {
        return this.tag;
    }

    public int getCode() {
        return this.code;
    }

    public Exception getError() {
        return this.error;
    }

    public Object getData() {
        return this.data;
    }
}
