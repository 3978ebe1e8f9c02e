/*
 * Runs once per countdown-timer tick: it decrements the dialog's remaining seconds and refreshes
 * the label, and at zero it stops the timer and records a timeout decision.
 */
package bj.asin.bjeTokenDriver.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener pour le tick du timeout
 */
class TimeoutTickListener implements ActionListener {

    final ConsentDialog dialog;

    TimeoutTickListener(ConsentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent _e) {
        // The decrement comes before the check, so from 1 a single tick shows 0 and ends the
        // dialog.
        dialog.remainingSeconds--;
        dialog.updateCountdownLabel();

        if (dialog.remainingSeconds <= 0) {
            dialog.countdownTimer.stop();
            dialog.handleDecision("Timeout - aucune réponse de l'utilisateur");
        }
    }

}
