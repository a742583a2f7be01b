/*
 * Wraps a URL as a VideoTask whose other constructor arguments are all null, and carries a
 * FilterGroup response that callers set.
 */
package BriveRo;

import ZalteVik.FilterGroup;

import video.match.VideoTask;

public class SniffRequest extends VideoTask {
    public FilterGroup response;

    public SniffRequest(String realUrl) {
        super(null, null, null, null, null, realUrl, null, null, null);
    }

    public FilterGroup getResponse() {
        return response;
    }

    public void setResponse(FilterGroup response) {
        this.response = response;
    }
}
