/*
 * Builds a multipart/form-data body as rendered text headers plus file references. It keeps a
 * running byte count, so the total length is known before anything is written. addField and
 * addFile each render their part header once, add its size to mContentLength and store it, and
 * remove subtracts that size back. writeContent streams all text fields first, then each file part
 * with its bytes copied from disk, and finally the closing boundary. getBoundary and
 * getContentLength describe the body that this same instance writes.
 */
package com.zenledex.lib.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;

public class MultipartEntity {
    private static final String LINE_FEED = "\r\n";
    /**
     * Fixed per instance; every part delimiter and the closing line use it.
     */
    private final String mBoundary;
    /**
     * Used both to count header bytes and to encode them in writeContent, which keeps the count in
     * step with the output.
     */
    private final String charset;
    private final int maxBufferSize = 1024 * 4;

    /**
     * Byte total of all parts added so far, excluding the closing boundary line.
     */
    private long mContentLength = 0;

    private ArrayList<FormField> mFormFields = new ArrayList<FormField>();
    private ArrayList<FileField> mFileFields = new ArrayList<FileField>();

    public MultipartEntity(String in_charset) {
        mBoundary = "===" + System.currentTimeMillis() + "===";

        if (in_charset == null) {
            charset = "UTF-8";
        } else {
            charset = in_charset;
        }

        mContentLength = 0;
    }

    /**
     * Adds the closing line "--boundary--\r\n" to the parts total. With a 13-digit timestamp the
     * boundary is 19 characters and that line is 25 bytes. If the charset is unsupported, the
     * character count is used instead.
     */
    public long getContentLength() {
        String end_boundary = "--" + mBoundary + "--" + LINE_FEED;

        try {
            return mContentLength + end_boundary.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return mContentLength + end_boundary.length();
    }

    public String getBoundary() {
        return mBoundary;
    }

    // (name, "test")
    public void addField(String name, String value) {
        // Part layout: delimiter line, disposition, content type, a blank line, then the value and
        // CRLF; writeContent later writes this string verbatim.
        String content = "--" + mBoundary + LINE_FEED;
        content += "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED;
        content += "Content-Type: text/plain; charset=" + charset + LINE_FEED;
        content += LINE_FEED;
        content += value + LINE_FEED;

        try {
            // Counted in encoded bytes, not characters: with UTF-8 a value "é" adds 2 bytes. If
            // the charset is unsupported, the field is not stored and the total stays unchanged.
            long contentLength = content.getBytes(charset).length;

            mContentLength += contentLength;
            mFormFields.add(new FormField(name, value, content, contentLength));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike addField, the stored header ends at the blank line; writeContent writes the file
     * bytes and the trailing CRLF.
     */
    public void addFile(String name, File file) {
        String filename = file.getName();

        String content = "--" + mBoundary + LINE_FEED;
        content += "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"" + LINE_FEED;
        // Type guessed from the file name's extension; unknown extensions fall back to
        // Http.CONTENT_TYPE_OCTET_STREAM.
        String contentType = URLConnection.guessContentTypeFromName(filename);
        content += "Content-Type: " + (contentType != null ? contentType : Http.CONTENT_TYPE_OCTET_STREAM) + LINE_FEED;
        content += "Content-Transfer-Encoding: binary" + LINE_FEED;
        content += LINE_FEED;

        try {
            // Header bytes, plus the file's size read now, plus 2 for the CRLF after the data; the
            // file must keep this size until writeContent for the declared length to match.
            long contentLength = content.getBytes(charset).length + file.length() + LINE_FEED.length();

            mContentLength += contentLength;
            mFileFields.add(new FileField(name, file, content, contentLength));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first part with this name, searching text fields before files, and
     * subtracts its stored length; an unknown name changes nothing.
     */
    public void remove(String name) {
        for (FormField field : mFormFields) {
            if (field.name.equals(name)) {
                mContentLength -= field.contentLength;
                // Removing inside the for-each is followed at once by return or break, so the
                // iterator is not advanced afterwards.
                mFormFields.remove(field);
                return;
            }
        }

        for (FileField field : mFileFields) {
            if (field.name.equals(name)) {
                mContentLength -= field.contentLength;
                mFileFields.remove(field);
                break;
            }
        }
    }

    /**
     * Writes all text fields before all files, whatever order they were added in, and closes
     * outputStream at the end through writer.close.
     */
    public void writeContent(OutputStream outputStream) throws IOException {
        if (outputStream == null) {
            return;
        }

        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        for (FormField field : mFormFields) {
            writer.append(field.fieldContent);
            // Flushing after each header is needed because file bytes go straight to outputStream,
            // bypassing the writer's buffer; without it a header could land after its data.
            writer.flush();
        }

        for (FileField field : mFileFields) {
            writer.append(field.fieldContent);
            writer.flush();

            FileInputStream fis = new FileInputStream(field.file);
            // The buffer holds at most 4096 bytes and is smaller for short files: a 100-byte file
            // reporting 100 available gets a 100-byte buffer.
            int bufferSize = Math.min(fis.available(), maxBufferSize);
            // a zero-length buffer would never reach end of stream
            if (bufferSize <= 0) {
                bufferSize = maxBufferSize;
            }
            byte[] buffer = new byte[bufferSize];

            // read the file in chunks and write them to the output stream
            int byteRead;
            while ((byteRead = fis.read(buffer, 0, bufferSize)) != -1) {
                outputStream.write(buffer, 0, byteRead);
            }

            // make sure all the file data has been flushed to the output
            outputStream.flush();
            // close the input stream now that the file has been completely read
            fis.close();

            // append end of line after the file content
            writer.append(LINE_FEED);
            writer.flush();
        }

        // The closing delimiter whose size getContentLength adds to the parts total.
        writer.append("--" + mBoundary + "--").append(LINE_FEED);
        writer.flush();
        writer.close();
    }

    /**
     * Stores the rendered part and its encoded length, so remove can subtract exactly what was
     * added.
     */
    public static class FormField {
        public String name;
        public String value;
        public String fieldContent;
        public long contentLength;

        public FormField(String in_name, String in_value, String in_fieldContent, long in_ContentLength) {
            name = in_name;
            value = in_value;
            fieldContent = in_fieldContent;
            contentLength = in_ContentLength;
        }
    }

    public static class FileField {
        public String name;
        public File file;
        public String fieldContent;
        public long contentLength;

        public FileField(String in_name, File in_file, String in_fieldContent, long in_ContentLength) {
            name = in_name;
            file = in_file;
            fieldContent = in_fieldContent;
            contentLength = in_ContentLength;
        }
    }
}
