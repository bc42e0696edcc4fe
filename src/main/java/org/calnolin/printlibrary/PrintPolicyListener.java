package org.calnolin.printlibrary;

import android.os.Bundle;

/**
 * Interface provided by the client application to receive policy requirements.
 */

public interface PrintPolicyListener {

    /**
     * Called with a policy requirement.
     * @param extras extras describing the requirement
     */
    void onPolicyRequirement(Bundle extras);
}
