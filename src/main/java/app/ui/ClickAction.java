package app.ui;

import android.view.View;

import app.startup.Bootstrap;
import app.ui2.FinishingOptionsDialog;

import org.calnolin.printplugin.PrivateCloudPrintersActivity;
import org.calnolin.printplugin.fragments.CloudAuthFragment;

import service.oauth.ServiceListPresenter;

public final class ClickAction implements View.OnClickListener {

  /**
   * The action code decides which type target is cast to; a target of another type throws
   * ClassCastException.
   */
  public final int action;
  public final Object target;

  public ClickAction(int action, Object object) {
    this.action = action;
    this.target = object;
  }

  @Override
  public final void onClick(View view) {
    switch (action) {
      // Any code other than 2 or 3, including 0, ends the auth fragment with an error. (Code 1
      // cleared the search field of a newer home screen, which is not in the tree.)
      default: {
        CloudAuthFragment target = (CloudAuthFragment) this.target;
        target.finishWithError();
        break;
      }
      case 2: {
        FinishingOptionsDialog target = (FinishingOptionsDialog) this.target;
        // Reset before dismiss() so the flag is already false when dismissal runs.
        target.optionsChanged = false;
        target.dismiss();
        break;
      }
      case 3: {
        PrivateCloudPrintersActivity.PrinterPoller target = (PrivateCloudPrintersActivity.PrinterPoller) this.target;
        ServiceListPresenter presenter = target.activity.servicePresenter;
        // Loading is shown before discovery starts, and the results go to the presenter's listener
        // on its scheduler.
        presenter.view.showLoading();
        presenter.discovery.discover().subscribeOn(Bootstrap.sharedInstance).observeOn(presenter.scheduler).subscribe(presenter.listener);
        // Each click adds 15 to the timeout before polling starts again.
        target.timeout += 15;
        target.poll();
        break;
      }
    }
  }
}
