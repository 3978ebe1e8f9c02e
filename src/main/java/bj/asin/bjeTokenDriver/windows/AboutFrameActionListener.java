package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AboutFrameActionListener implements ActionListener {

    final AboutFrame frame;

    AboutFrameActionListener(AboutFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes the event unchanged to the frame's saveSettings.
        frame.saveSettings(e);
    }

}
