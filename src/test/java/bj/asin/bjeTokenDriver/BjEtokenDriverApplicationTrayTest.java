/*
 * Starts the application through main on a free port and drives the tray icon's popup menu the way
 * a click would. It checks that Stopper closes the port, Redémarrer serves /info again, and
 * Paramètre reuses a single AboutFrame. When no tray is available, an external trayer process is
 * started first. The finally block disposes the frame, stops the server, removes the icon and
 * kills trayer, so later tests start clean.
 */
package bj.asin.bjeTokenDriver;

import static bj.asin.bjeTokenDriver.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bj.asin.bjeTokenDriver.windows.AboutFrame;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

/**
 * Démarrage par BjEtokenDriverApplication.main et menu de l'icône de la barre système
 * (Stopper, Redémarrer, Paramètre). Sans zone de notification sur l'affichage, le test lance trayer.
 */
class BjEtokenDriverApplicationTrayTest {

    @Test
    void menuDeLIconeStoppeRedemarreEtOuvreUneSeuleFenetreParametre() throws Exception {
        Process trayer = null;
        if (!SystemTray.isSupported()) {
            trayer = new ProcessBuilder("trayer", "--edge", "top", "--widthtype", "request", "--height", "32").inheritIO().start();
        }
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed before main runs so
        // the server can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try {
            // 100 polls of 100 ms give trayer up to ten seconds to provide a tray.
            for (int i = 0; i < 100 && !SystemTray.isSupported(); i++) {
                Thread.sleep(100);
            }
            BjEtokenDriverApplication.main(new String[]{"--server.port=" + port,
                    "--spring.datasource.url=jdbc:h2:mem:barre;DB_CLOSE_DELAY=-1",
                    "--etoken.server.url=https://localhost:9", "--etoken.sync.enabled=false"});
            assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(BjEtokenDriverApplication.trayIcon));
            String info = "http://localhost:" + port + "/info";

            MenuItem stop = fire("Stopper");
            assertFalse(stop.isEnabled());
            // A stopped server must refuse connections, which shows as an IOException from the
            // Socket constructor.
            assertThrows(IOException.class, () -> new Socket("localhost", port).close());

            fire("Redémarrer");
            assertTrue(stop.isEnabled());
            assertEquals("{\"version\":\"1.3.4\",\"versionCode\":1}", new RestTemplate().getForObject(info, String.class));

            fire("Paramètre");
            AboutFrame first = BjEtokenDriverApplication.aboutFrame;
            // A second click must return the same frame instance and leave exactly one AboutFrame
            // showing.
            fire("Paramètre");
            assertSame(first, BjEtokenDriverApplication.aboutFrame);
            assertEquals(1, Arrays.stream(Window.getWindows()).filter(w -> w instanceof AboutFrame && w.isShowing()).count());
        } finally {
            if (BjEtokenDriverApplication.aboutFrame != null) {
                onEdt(BjEtokenDriverApplication.aboutFrame::dispose);
            }
            if (BjEtokenDriverApplication.trayIcon != null) {
                fire("Stopper");
                SystemTray.getSystemTray().remove(BjEtokenDriverApplication.trayIcon);
            }
            if (trayer != null) {
                trayer.destroy();
            }
        }
    }

    /** Déclenche, sur le fil Swing comme un clic, l'entrée du menu de l'icône qui porte ce libellé. */
    private static MenuItem fire(String label) throws Exception {
        PopupMenu menu = BjEtokenDriverApplication.trayIcon.getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getLabel())) {
                // Each action listener is called directly with an ACTION_PERFORMED event that
                // carries the label; invokeAndWait makes fire return only after all of them have
                // finished.
                onEdt(() -> Arrays.stream(item.getActionListeners()).forEach(
                        listener -> listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label))));
                return item;
            }
        }
        throw new AssertionError("Entrée introuvable: " + label);
    }
}
