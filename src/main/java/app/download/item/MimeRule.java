/*
 * Pairs a file extension with the MIME types that identify it; MediaSniffer treats the first array
 * entry as the default type.
 */
package app.download.item;

public class MimeRule {
    public String extension;
    public String[] mimeTypes;

    public MimeRule(String extension, String[] mimeTypes) {
        this.extension = extension;
        this.mimeTypes = mimeTypes;
    }

    public String[] getMimeTypes() {
        return this.mimeTypes;
    }

    public String getExtension() {
        return this.extension;
    }
}
