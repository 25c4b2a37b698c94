/*
 * Holds MIME type strings as shared constants, the JSON one with UTF-8 charset.
 */
package de.belsara.cargo.app.util.constant;

public class MediaType {
    public static final String JSON_UTF8 = "application/json; charset=utf-8";
    public static final String TEXT_PLAIN ="text/plain";
    public static final String IMAGE_JPEG =  "image/jpeg";
}
