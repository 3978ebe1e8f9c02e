/*
 * Starts a local Spring Boot server with AWT enabled and controls it from a system-tray icon whose
 * menu restarts, stops or quits the server and opens a settings window. main sets macOS and
 * look-and-feel properties, runs the context, then calls setupTray, which builds the menu and
 * wires each item to the static context and builder fields, so Restart and Stop always act on the
 * current context. One shared update item is added by setupTray when the stored available version
 * code is higher than the current one, or inserted later by showUpdateNotice; both check the menu
 * labels first so the item appears once. The about window lives in a static field that
 * AboutFrameCloseListener clears on close.
 */
package bj.asin.bjeTokenDriver;

import bj.asin.bjeTokenDriver.payload.Version;
import bj.asin.bjeTokenDriver.utils.Util;
import bj.asin.bjeTokenDriver.windows.AboutFrame;
import bj.asin.bjeTokenDriver.windows.InfoDialog;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.jpa.convert.threeten.Jsr310JpaConverters;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Application principale du Driver BJ-eToken
 *
 * Serveur Spring Boot local, piloté depuis une icône de la barre système
 * (redémarrage, arrêt, paramètres, mise à jour).
 */
@SpringBootApplication
@EnableJpaRepositories(basePackages = "bj.asin.bjeTokenDriver")
@EnableScheduling
@EntityScan(basePackages = "bj.asin.bjeTokenDriver", basePackageClasses = {Jsr310JpaConverters.class})
public class BjEtokenDriverApplication {
    private static final Logger logger = LoggerFactory.getLogger(BjEtokenDriverApplication.class);
    public static String appVersion = "1.3.4";
    public static int versionCode = 1;
    public static String baseUrl = "https://etoken-portal.example";
    // Computed once from the default baseUrl when the class loads; setBaseUrl recomputes it when
    // Spring injects the property.
    public static String dataUrl = (baseUrl + "/assets/data/bj-etoken.json");
    public static String softwareUrl = (baseUrl + "/resources/soft");

    // Réglage etoken.base-url (défaut inchangé) : recalcule les adresses qui en dépendent
    @Value("${etoken.base-url:https://etoken-portal.example}")
    void setBaseUrl(String url) {
        // Spring calls this on the bean instance, but it writes static fields, so the new values
        // take effect only once a context has been created. Each restart creates a new context,
        // which sets them again.
        baseUrl = url;
        dataUrl = baseUrl + "/assets/data/bj-etoken.json";
        softwareUrl = baseUrl + "/resources/soft";
    }

    // Replaced on every Restart, so the menu listeners read these fields at click time instead of
    // capturing them.
    private static ConfigurableApplicationContext context;
    private static SpringApplicationBuilder builder;
    public static TrayIcon trayIcon;
    static AboutFrame aboutFrame;

    private static final String updateMenuLabel = "Mettre à jour";
    // Created lazily and shared by setupTray and showUpdateNotice, so both methods place the same
    // MenuItem instance.
    private static MenuItem updateItem;

    public static void main(String[] args) {
        // On macOS this marks the process as a UI element before the look-and-feel loop and Spring
        // startup touch AWT.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            System.setProperty("apple.awt.UIElement", "true");
        }

        try {
            // Picks the Windows look and feel only if it is installed; otherwise the default
            // stays. Any failure is logged and startup continues.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Windows".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(InfoDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(InfoDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(InfoDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(InfoDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            builder = new SpringApplicationBuilder(BjEtokenDriverApplication.class);
            // Spring Boot sets java.awt.headless to true by default, and the tray calls below need
            // a non-headless AWT.
            builder.headless(false);
            context = builder
                    .run(args);


            setDockHidden(true);
            // The args are kept by the Restart listener so it can rerun the context with the same
            // arguments.
            setupTray(args);

        } catch (AWTException | IOException ex) {
            logger.error("{}", ex.getMessage());
            // Only AWTException and IOException are wrapped here; unchecked exceptions from
            // setupTray propagate unchanged.
            throw new RuntimeException(ex);
        }
    }

    public static void setupTray(String[] args) throws AWTException, IOException {
        // Without tray support the server keeps running, but no menu is created, so there is no
        // way to control it from the tray.
        if (!SystemTray.isSupported()) {
            System.err.println("System tray not suported...");
            return;
        }

        final SystemTray systemTray = SystemTray.getSystemTray();
        final PopupMenu menu = new PopupMenu();
        final MenuItem startItem = new MenuItem("Redémarrer");
        final MenuItem stopItem = new MenuItem("Stopper");
        final MenuItem quitItem = new MenuItem("Quitter");
        final MenuItem settingsItem = new MenuItem("Paramètre");

        Preferences preferences = Preferences.userRoot().node("bj.asin.bjeTokenDriver");
        Version version = new Version();
        // The default is the current version code, so a missing key compares equal and adds no
        // item. For example, a stored value of "3" against a current code of 1 gives 3 > 1, so the
        // item is added. A non-numeric stored value makes parseInt throw NumberFormatException.
        if(Integer.parseInt((preferences.get("bjetoken_version_available", String.valueOf(version.getVersionCode()))))
                > version.getVersionCode()) {
            if (updateItem == null) {
                updateItem = new MenuItem(updateMenuLabel);
                // softwareUrl is read when the item is clicked, so a later setBaseUrl change is
                // used.
                updateItem.addActionListener(e -> Util.openUri(URI.create(softwareUrl)));
            }
            boolean present = false;
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (updateMenuLabel.equals(menu.getItem(i).getLabel())) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                // Added before the other items, so the update entry sits at the top of the menu,
                // the same position showUpdateNotice uses.
                menu.add(updateItem);
            }
        }
        menu.add(startItem);
        menu.add(stopItem);
        menu.add(quitItem);
        menu.add(settingsItem);

        // requireNonNull turns a missing logo resource into a NullPointerException before ImageIO
        // is called.
        final BufferedImage image = ImageIO.read(
                Objects.requireNonNull(
                        BjEtokenDriverApplication.class.getResourceAsStream("/static/assets/images/logo.png")
                )
        );

        logger.info("image load");

        trayIcon = new TrayIcon(
                image,
                "BJ e-Token Driver",
                menu
        );
        logger.info("trayIcon create");

        trayIcon.setImageAutoSize(true);
        trayIcon.setToolTip("BJ e-Token Driver");

        // Throws AWTException if the tray cannot take the icon; the exception reaches the catch
        // block in main.
        systemTray.add(trayIcon);

        trayIcon.displayMessage(
                "BJ e-Token Driver",
                "Serveur démarré",
                TrayIcon.MessageType.INFO
        );
        logger.info("trayIcon display");

        startItem.addActionListener((e) -> {
            trayIcon.displayMessage(
                    "BJ e-Token Driver",
                    "Redémarrage en cours",
                    TrayIcon.MessageType.INFO
            );
            // The old context is closed before the new one runs, so the two never run side by
            // side.
            context.close();
            builder = new SpringApplicationBuilder(BjEtokenDriverApplication.class);
            context = builder
                    .run(args);
            // Restart also serves as Start after Stop, which is why it re-enables the item that
            // Stop disables.
            stopItem.setEnabled(true);
            trayIcon.displayMessage(
                    "BJ e-Token Driver",
                    "Serveur redémarré",
                    TrayIcon.MessageType.INFO
            );

        });

        stopItem.addActionListener((e) -> {
            // Only the Spring context closes; the JVM and the tray icon stay alive, so Restart or
            // Quit remain available.
            context.close();
            stopItem.setEnabled(false);
            trayIcon.displayMessage(
                    "BJ e-Token Driver",
                    "Serveur arrêté",
                    TrayIcon.MessageType.INFO
            );
        });

        quitItem.addActionListener((e) -> {
            System.exit(0);
        });

        settingsItem.addActionListener((e) -> {
            // A single settings window is reused. The reference goes back to null when
            // AboutFrameCloseListener handles the window's close.
            if(aboutFrame != null){
                aboutFrame.toFront();
            }else {

                aboutFrame = new AboutFrame(preferences);
                aboutFrame.setVisible(true);
                Util.configureWindow(aboutFrame);
                aboutFrame.addWindowListener(new AboutFrameCloseListener());
            }
        });
    }

    public static void showUpdateNotice() {
        // Returns without any effect if setupTray never created the icon, for example when the
        // tray is unsupported.
        if (trayIcon == null) {
            return;
        }
        trayIcon.displayMessage(
                "BJ e-Token Driver",
                "Une nouvelle mise à jour de BJ eToken Driver est disponible",
                TrayIcon.MessageType.INFO
        );
        PopupMenu popupMenu = trayIcon.getPopupMenu();
        if (popupMenu == null) {
            return;
        }
        if (updateItem == null) {
            updateItem = new MenuItem(updateMenuLabel);
            updateItem.addActionListener(e -> Util.openUri(URI.create(softwareUrl)));
        }
        boolean present = false;
        // A repeated call finds the label already present, at index 0 or where setupTray placed
        // it, and inserts nothing.
        for (int i = 0; i < popupMenu.getItemCount(); i++) {
            if (updateMenuLabel.equals(popupMenu.getItem(i).getLabel())) {
                present = true;
                break;
            }
        }
        if (!present) {
            popupMenu.insert(updateItem, 0);
        }
    }

    public static void setDockHidden(boolean hidden) {
        // Both branches write the same macOS property that main sets to true at startup.
        if (hidden) {
            System.setProperty("apple.awt.UIElement", "true");
        } else {
            System.setProperty("apple.awt.UIElement", "false");
        }
    }
}
