/*
 * Handles a click by opening one of two private cloud screens from PrivateCloudPrintersActivity,
 * chosen by the action number fixed at construction.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import org.calnolin.printplugin.AddPrivateCloudServiceActivity;
import org.calnolin.printplugin.ManagePrivateServicesActivity;
import org.calnolin.printplugin.PrivateCloudPrintersActivity;

public final class PrivateCloudNavListener implements View.OnClickListener
{
	public final int action;
	public final PrivateCloudPrintersActivity activity;

	public PrivateCloudNavListener(PrivateCloudPrintersActivity activity, int action)
	{
		this.action = action;
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		// Action 0 opens the add-service screen and finishes the current activity; any other value
		// opens the manage screen and leaves the current activity in the back stack.
		switch (action)
		{
			// 添加Private Cloud Service
			case 0:
				// 跳转到添加Private Cloud Service界面
				activity.startActivity(new Intent(activity, AddPrivateCloudServiceActivity.class));
				activity.finish();
			break;
			// 管理Manage(edit or delete) Private Services
			default:
				activity.startActivity(new Intent(activity, ManagePrivateServicesActivity.class));
			break;
		}
	}
}
