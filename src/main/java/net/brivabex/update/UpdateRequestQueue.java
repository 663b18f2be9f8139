/*
 * Accepts Volley requests; AdPromoteManager requires its init context to implement this.
 */
package net.brivabex.update;

import com.android.volley.Request;

public interface UpdateRequestQueue {
    <T> void enqueue(Request<T> request);
}
