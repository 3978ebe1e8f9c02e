/*
 * Window listener that keeps the InfoDialogRunner that attached it; its windowClosing override
 * does nothing.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class InfoDialogCloseListener extends WindowAdapter {
    final InfoDialogRunner launcher;
    InfoDialogCloseListener(InfoDialogRunner mainRunner) {
        super();
        launcher = mainRunner;
    }

    @Override
    public void windowClosing(WindowEvent ev) {
    }
}
