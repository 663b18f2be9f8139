package net.brivabex.update;

import com.a.a.l;

public interface UpdateRequestQueue {
    <T> void enqueue(l<T> request);
}
