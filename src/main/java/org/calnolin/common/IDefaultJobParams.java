/*
 * Holds a printer's default print job settings as a Bundle that callers can read and replace.
 */
package org.calnolin.common;

import android.os.Bundle;

public interface IDefaultJobParams {

	Bundle getJobParams();

	void updateJobParams(Bundle jobParams);

}
