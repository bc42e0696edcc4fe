package org.calnolin.cloudlibrary.paging;

import androidx.annotation.NonNull;

/**
 * Query parameter for URL.
 */
public final class QueryParam {

    /**
     * The name of the parameter.
     */
    @NonNull
    public String name;

    /**
     * The value of the parameter.
     */
    @NonNull
    public String value;
}
