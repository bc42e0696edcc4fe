/*
 * Turns one fetched page into devices and records how far its URL has got in the shared offsets
 * list. The same class also serves as the error handler that retires the URL.
 */
package app.paging;

import app.devices.Device;
import app.devices.DeviceList;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.AbstractCollection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageMapper implements Consumer<Throwable>, Function<String, Iterable<Device>> {

    public final PagedSource owner;
    public final int index;

    public PageMapper(PagedSource owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void accept(Throwable error) {
        owner.offsets.set(index, -1);
    }

    @Override
    public Iterable<Device> apply(String json) throws JSONException {
        AbstractCollection<Device> devices = new DeviceList(new JSONObject(json));
        if (devices.size() == 0) {
            owner.offsets.set(index, -1);
        } else {
            // Example: with page size 20, an offset of 20 and a page of 7 devices give 27.
            // PagedSource then skips that URL because 27 is not a multiple of 20.
            owner.offsets.set(index, ((int) owner.offsets.get(index)) + devices.size());
        }
        return devices;
    }
}
