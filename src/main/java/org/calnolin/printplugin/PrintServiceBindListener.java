package org.calnolin.printplugin;

import org.calnolin.util.ServiceBinding;

final class PrintServiceBindListener implements ServiceBinding.BindListener
{
    private final AddPrinterDialog dialog;

    PrintServiceBindListener(AddPrinterDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onBound(Object service)
    {
        // Hands the bound service to the dialog, whose service stays null until this runs.
        dialog.service = (CalnolinPrintService)service;
    }
}
