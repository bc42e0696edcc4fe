/*
 * Queue contract of offer, poll, isEmpty and clear, where poll declares JSON and service parsing
 * exceptions.
 */
package app.queue;

import org.json.JSONException;
import org.calnolin.cloudlibrary.servicediscoverymethod.servicediscoveryexceptions.ServiceJSONParseFailedException;

public interface Queue<T> {
    boolean offer(T item);

    T poll() throws JSONException, ServiceJSONParseFailedException;

    boolean isEmpty();

    void clear();
}
