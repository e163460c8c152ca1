// Stand-in for afinal: a blocking form POST handed to Apache HttpClient.
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class FinalHttp {
    /** The reply body as a String, or null when the request fails or the status is not 2xx. */
    public Object postSync(String url, AjaxParams params) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            if (params != null) {
                post.setEntity(new UrlEncodedFormEntity(params.getParamsList(), "UTF-8"));
            }
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300 || response.getEntity() == null) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
