/*
 * Holds the outcome of an operation: a success flag, numeric code, message, source label, and
 * untyped data and tag slots, each public and set through plain setters.
 */
package app.dns;

/**
 * ResultInfo
 * <p/>
 * 结果对象
 */
public class ResultInfo{

    public String source;
    public String message;
    /**
     * False until setSuccess(true) is called, so a fresh ResultInfo reads as a failure with code
     * zero and null strings.
     */
    public boolean success;
    public Object data;
    public Object tag;
    public int code;

    public String getSource() {
        return this.source;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setData(Object object) {
        this.data = object;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMessage(String s) {
        this.message = s;
    }

    public String getMessage() {
        return this.message;
    }

    public Object getTag() {
        return this.tag;
    }

    public Object getData() {
        return this.data;
    }

    public int getCode() {
        return this.code;
    }
}
