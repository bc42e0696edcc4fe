package app.ui2;

import android.content.SharedPreferences;
import android.print.PrinterId;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.calnolin.printlibrary.PrinterIds;
import org.calnolin.printplugin.CalnolinPrintService;

/**
 * Manages the alias mapping between printer local ids, stored in preferences as "key|value" entries.
 */
public final class PrinterAliasStore
{
	/**
	 * Holds the "alias_printer_ids" string set; every read goes through getAliases and every write
	 * through saveAlias.
	 */
	public final SharedPreferences preferences;
	public final CalnolinPrintService service;

	// 如果LocalId是urn:uuid:开头 就不是NetworkPrinter()
	public static boolean isNetworkPrinter(PrinterId printerId)
	{
		String localId = printerId.getLocalId();
		// 如果本地id的Type不是LOCAL_NETWORK ,返回false
		if (PrinterIds.getType(localId) != PrinterIds.Type.LOCAL_NETWORK)
		{
			return false;
		}
		// 如果LocalId是urn:uuid:开头 就不是NetworkPrinter()
		return !localId.startsWith("urn:uuid:");
	}

	public PrinterAliasStore(CalnolinPrintService service)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(service);
		this.service = service;
	}

	/**
	 * Add a printer alias (if it is a network printer)
	 *
	 * @param printerId Printer ID whose alias should be registered
	 * @return Printer ID of the alias which was mapped, or null
	 */
	public PrinterId registerPrinterAlias(PrinterId printerId)
	{
		// 是NetworkPrinter
		if (isNetworkPrinter(printerId))
		{
			// An absent key gets an empty value, so an alias already recorded for this id is never
			// overwritten with null.
			if (!getAliases().containsKey(printerId.getLocalId()))
			{
				// 本质将printerId的LocalId作为key储存到preferences中
				saveAlias(printerId.getLocalId(), null);
			}
		} else {
			// 不是网络打印机
			String localId = printerId.getLocalId();
			// 如果不是局域网的打印机
			if (PrinterIds.getType(localId) != PrinterIds.Type.LOCAL_NETWORK)
			{
				return null;
			}

			// 通过service的核心获取这个printerId的address
			String ip = service.core.getAddress(printerId);

			// The first matching entry is returned, and HashMap iteration order is unspecified, so
			// it is not fixed which of several matching keys is used.
			for (Map.Entry<String, String> alias : getAliases().entrySet())
			{
				// 通过LocalId获取对应的alias
				if (printerId.getLocalId().equals(alias.getValue()))
				{
					return service.generatePrinterId(alias.getKey());
				}

				//如果地址以别名的key开头,重新包装一遍这个别名
				if (ip.startsWith(alias.getKey()))
				{
					// Storing this id as the value lets the next call match on the value check
					// above without the address prefix test.
					saveAlias(alias.getKey(), localId);
					return service.generatePrinterId(alias.getKey());
				}
			}
		}
		return null;
	}

	/**
	 * Get all registered alias mappings.
	 *
	 * @return Map all currently registered aliases
	 * 从本地的Preferences中获取"alias_printer_ids"这个键值的SetString 并转换成hashMap返回
	 */
	public HashMap<String, String> getAliases()
	{
		HashMap<String, String> map = new HashMap<>();
		// A missing set reads as empty, giving an empty map.
		Set<String> aliases = preferences.getStringSet("alias_printer_ids", Collections.emptySet());

		for (String alias : aliases)
		{
			// 以"|" 分割字符串
			String[] pair = alias.split("\\|", 2);
			// The split limit of 2 keeps any later "|" in the value: "a|b|c" gives key "a" and
			// value "b|c"; "a|" gives value "".
			map.put(pair[0], pair[1]);
		}
		return map;
	}

	/**
	 * Save an alias to preferences
	 *
	 * @param from Printer's ID (stored as key)
	 * @param to   Alias's ID (stored as value)
	 */
	public void saveAlias(String from, String to)
	{
		// The whole set is rewritten: read all entries, change one, then write a new set.
		HashMap<String, String> aliases = getAliases();
		aliases.put(from, to);

		HashSet<String> stringSet = new HashSet<>();
		Set<Map.Entry<String, String>> entrySet = aliases.entrySet();
		for (Map.Entry<String, String> entry : entrySet)
		{
			// A null or empty value is written as "key|", which reads back as an empty string.
			stringSet.add(entry.getKey()
					+ "|"
					+ (TextUtils.isEmpty(entry.getValue()) ? "" : entry.getValue()));
		}
		preferences.edit()
				.putStringSet("alias_printer_ids", stringSet)
				.apply();
	}

	/**
	 * Translates the supplied printer ID to the mapped printer ID, if it is a network printer.
	 *
	 * @param printerId Printer to translate
	 * @return Translated printer, if needed.
	 * 如果本地保存有printerId的LocalId那返回这个printer的Alias
	 */
	public PrinterId resolveAlias(PrinterId printerId)
	{
		// 不是network printer时原样返回
		if (! isNetworkPrinter(printerId))
		{
			return printerId;
		}

		// 别名
		String alias = getAliases().get(printerId.getLocalId());
		// A network printer with no alias, or only an empty one, resolves to null rather than to
		// itself.
		return TextUtils.isEmpty(alias) ? null : service.generatePrinterId(alias);
	}
}
