// Stand-in for afinal: form fields for a POST, in the order they were put.
package net.tsz.afinal.http;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class AjaxParams {
    private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

    /** A null key or value is left out. */
    public void put(String key, String value) {
        // A key put twice is sent twice here. afinal keeps the fields in a map, so only the last
        // value is sent.
        if (key != null && value != null) {
            mParams.add(new BasicNameValuePair(key, value));
        }
    }

    public List<NameValuePair> getParamsList() {
        return mParams;
    }
}
