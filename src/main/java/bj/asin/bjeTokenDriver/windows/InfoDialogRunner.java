/*
 * When run, creates an InfoDialog, attaches a close listener referring to this runner, and shows
 * the dialog.
 */
package bj.asin.bjeTokenDriver.windows;

final class InfoDialogRunner implements Runnable {

    public void run()
    {
        var infoDialog = new InfoDialog();
        infoDialog.addWindowListener(new InfoDialogCloseListener(this));
        infoDialog.setVisible(true);
    }
}
