/*
 * Binds one printer list row and handles taps on it. onItemClick fills the row from a PrinterItem:
 * type 1 rows show the address, while type 3 rows show a distance hint and link availability in
 * place of address and location and hide the info icon. A tap, at most once per second and never
 * on a type 3 row, opens CalnolinPrinterInfoActivity with the printer info. The exception is a
 * Wi-Fi Direct printer other than the one holding a job, where a toast says another one is already
 * connected.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.print.PrinterId;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.calnolin.printlibrary.PrinterIds;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.R;

import app.printui.PrinterListFragment;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess", "ClickableViewAccessibility"})
public final class PrinterViewHolder extends RecyclerView.ViewHolder implements PrinterListFragment.ListItemListener
{
	// for filtering out repetitive clicks
	public long lastClickTime = 0;

	public final CalnolinPrintService service;
	public final TextView nameView;
	public final TextView addressView;
	public final TextView locationView;
	public final ImageView infoIcon;

	// Must be bound through onItemClick before the row can handle a tap.
	public PrinterItem item;

	public PrinterViewHolder(View itemView, Callback cb, CalnolinPrintService service)
	{
		super(itemView);
		this.service = service;
		this.nameView = itemView.findViewById(R.id.printer_name);
		this.addressView = itemView.findViewById(R.id.printer_address);
		this.locationView = itemView.findViewById(R.id.printer_location);
		this.infoIcon = itemView.findViewById(R.id.printer_info_icon);

		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps within 1000 ms of the last accepted tap are dropped; e.g. a tap at 1500 ms
				// after one accepted at 1000 ms is ignored.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
					return;
				// ble打印机不可按
				if (item.type == 3)
					return;

				// Recorded only after the type check, so taps on type 3 rows never restart the
				// one-second window.
				lastClickTime = SystemClock.elapsedRealtime();

				// 判断被点击打印机是否是WiFi-Direct类型 并且已连接了另一台
				PrinterId printerId = item.printerInfo.getId();
				boolean connectedWdPrinterTapped = false;
				// The connected-elsewhere case needs a Wi-Fi Direct local id, a P2P manager, and a
				// device with a job whose id differs from this row's local id.
				if (PrinterIds.Type.WIFI_DIRECT == PrinterIds.getType(printerId.getLocalId()) &&
						service.core.getP2pManager() != null)
				{
					if (service.core.getP2pDeviceWithJob() != null && !service.core.getP2pDeviceWithJob().equals(item.printerInfo.getId().getLocalId()))
						connectedWdPrinterTapped = true;
				}

				if (connectedWdPrinterTapped)
				{
					PrinterId connectedDevice = service.core.getP2pDeviceWithPrinterId();
					// If no connected printer id is found, the tap does nothing.
					if (connectedDevice != null)
					{
						Timber.d("connectedDevice %s", service.getPrinterInfo(connectedDevice).getName());

						// 已有连接的wifi direct打印机 弹toast告诉他当前已连接
						int stringId = R.string.calnolin_wifi_direct_printer_already_connected_short_message;
						Toast.makeText(v.getContext(), v.getContext().getString(stringId), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// otherwise open printer
					Intent intent = new Intent(v.getContext(), CalnolinPrinterInfoActivity.class);
					intent.putExtra("printer-info", item.printerInfo);
					// run2 is called before the activity starts; a cb that is an AppCompatActivity
					// starts it for result with request code 200, otherwise the view's context
					// starts it.
					if (cb != null)
						cb.run2();
					if (cb instanceof AppCompatActivity)
						((AppCompatActivity) cb).startActivityForResult(intent, 200);
					else
						v.getContext().startActivity(intent);
				}
			}
		});
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onItemClick(PrinterListFragment.ListItem item)
	{
		this.item = (PrinterItem) item;
		// The service is the Context used for string lookups below.
		Context context = this.service;

		// 本地wifi 把这个设备ip写入
		if (this.item.type == 1)
		{
			// Only type 1 shows the address here; type 3 shows the same view again later with its
			// distance text.
			addressView.setText(this.item.address);
			addressView.setVisibility(View.VISIBLE);
		}
		else {
			addressView.setVisibility(View.GONE);
		}

		// the location
		if (TextUtils.isEmpty(this.item.location))
			locationView.setVisibility(View.GONE);
		else
		{
			// A non-empty location is shown, though a type 3 row may replace it below.
			locationView.setText(this.item.location);
			locationView.setVisibility(View.VISIBLE);
		}

		if (this.item.type == 3)
		{
			nameView.setText(this.item.name);
			// the distance to the printer
			int resId = (this.item.distance > 5.0d) ? R.string.txt_ble_near_a_printer : R.string.txt_ble_at_the_printer;
			addressView.setText(context.getString(resId));
			addressView.setVisibility(View.VISIBLE);

			infoIcon.setVisibility(View.GONE);

			// the link type
			if (this.item.availability == null)
			{
				// With no availability array the location line is hidden, overriding any location
				// set above.
				locationView.setVisibility(View.GONE);
			}
			else
			{
				String text = context.getString(R.string.txt_ble_available_in_ble);
				// Index 0 selects the WLAN text and index 1 the Wi-Fi text, both together the
				// combined text; with both false the BLE-only text stays.
				if (this.item.availability[0] && this.item.availability[1])
				{
					text = context.getString(R.string.txt_ble_available_in_wlan_and_wifi);
				}
				else if (this.item.availability[0])
				{
					text = context.getString(R.string.txt_ble_available_in_wlan);
				}
				else if (this.item.availability[1])
				{
					text = context.getString(R.string.txt_ble_available_in_wifi);
				}
				locationView.setText(text);
				locationView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			infoIcon.setVisibility(View.VISIBLE);
			nameView.setText(this.item.name);
		}
	}
}
