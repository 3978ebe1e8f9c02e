package bj.asin.bjeTokenDriver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Pilotage des dialogues Swing depuis les tests (à lancer sous un affichage, ex. xvfb-run).
 */
public final class SwingTestSupport {

    private SwingTestSupport() {
    }

    /** Attend qu'un dialogue visible dont le titre contient le texte donné s'affiche. */
    public static Dialog waitForDialog(String titlePart) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && ((Dialog) window).getTitle().contains(titlePart)) {
                    return (Dialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Dialogue introuvable: " + titlePart);
    }

    /** Premier composant du type donné qui vérifie le filtre, dans l'arbre du conteneur. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> filter) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, filter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static JButton button(Container root, String text) {
        return find(root, JButton.class, b -> text.equals(b.getText()));
    }

    public static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }
}
