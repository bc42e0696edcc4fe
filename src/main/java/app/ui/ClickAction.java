package app.ui;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import app.startup.Bootstrap;
import app.ui2.FinishingOptionsDialog;

import org.calnolin.printplugin.PrivateCloudPrintersActivity;
import org.calnolin.printplugin.fragments.CloudAuthFragment;

import service.oauth.ServiceListPresenter;

import app.search.SearchInputHolder;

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
      // Any code other than 1, 2 or 3, including 0, ends the auth fragment with an error.
      default: {
        CloudAuthFragment target = (CloudAuthFragment) this.target;
        target.finishWithError();
        break;
      }
      case 1: {
        SearchInputHolder target = (SearchInputHolder) this.target;
        EditText text = target.searchField;
        // With no search field, neither the text nor the search state is cleared.
        if (text != null) {
          Editable editable = text.getText();
          if (editable != null) {
            editable.clear();
          }
          target.clearSearch();
        }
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
        presenter.discovery.discover().using(Bootstrap.sharedInstance).runOn(presenter.scheduler).subscribe(presenter.listener);
        // Each click adds 15 to the timeout before polling starts again.
        target.timeout += 15;
        target.poll();
        break;
      }
    }
  }
}
