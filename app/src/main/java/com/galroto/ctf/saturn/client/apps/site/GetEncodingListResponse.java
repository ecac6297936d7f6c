/*
 * Carries the encoding list as Encoding value and label pairs; the JsonSerialize annotation makes
 * Jackson use GetEncodingListResponseSerializer, which writes only the list, so the JSON is a bare
 * array rather than an object.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

@JsonSerialize(using = GetEncodingListResponseSerializer.class)
public class GetEncodingListResponse {

    private List<Encoding> mEncodings;

    public List<Encoding> getEncodings() {
        return mEncodings;
    }

    public void setEncodings(List<Encoding> encodings) {
        mEncodings = encodings;
    }

    public void addEncoding(String value, String label) {
        // The list is created lazily on the first add, so getEncodings returns null for a response
        // that never had an entry added or a list set.
        if (mEncodings == null) {
            mEncodings = new ArrayList<>();
        }
        Encoding encoding = new Encoding();
        encoding.setValue(value);
        encoding.setLabel(label);
        mEncodings.add(encoding);
    }

    public final static class Encoding {

        private String mValue;
        private String mLabel;

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            mLabel = label;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }
    }
}
