/*
 * Gathers, for a print service, the job options saved as a JSON string in the default shared
 * preferences and the library's media size mappings, and exposes both as final fields.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.printservice.PrintService;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.calnolin.printlibrary.MediaSizeMappings;

/**
 * 存储的打印任务参数以及媒体尺寸映射
 * */
public final class PrintSettings
{
	public final MediaSizeMappings mediaSizeMappings;
	public final StoredJobOptions jobOptions;

	// 存储的任务参数 解析失败时为null
	public final class StoredJobOptions
	{
		public final SharedPreferences preferences;
		public final JSONObject storedOptions;

		public StoredJobOptions(SharedPreferences preferences)
		{
			this.preferences = preferences;
			JSONObject parsed = null;
			try
			{
				// A missing entry falls back to an empty JSON object; only stored text that fails
				// to parse leaves storedOptions null, so readers must handle null.
				parsed = new JSONObject(preferences.getString("preference_key__stored_job_options", "{}"));
			}
			catch (JSONException ignored) { }
			this.storedOptions = parsed;
		}
	}

	public PrintSettings(PrintService service)
	{
		SharedPreferences pluginPrefs = PreferenceManager.getDefaultSharedPreferences(service);
		// 获取jobOptions
		this.jobOptions = new StoredJobOptions(pluginPrefs);
		this.mediaSizeMappings = MediaSizeMappings.getInstance(service);
	}
}
