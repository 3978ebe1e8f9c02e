package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.payload.enums.PasswordMemorizationDuration;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Dialogue de saisie de mot de passe
 */
public class PasswordPrompt {

    /**
     * Affiche un dialogue de saisie de mot de passe
     * @param title Titre de la fenêtre et du dialogue
     * @param iconName Chemin de l'icône (ex: "/static/assets/images/logo.png")
     * @return Le mot de passe saisi, null si annulé
     */
    public static char[] promptPassword(final String title, final String iconName) { //Titre de la fenêtre et titre du dialogue
        // Blocks until the user answers. Closing the window gives CLOSED_OPTION, which is treated
        // the same as Cancel and returns null.
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        JLabel label = new JLabel("Entrez votre mot de passe :");
        JPasswordField passwordField = new JPasswordField(20);

        panel.add(label, BorderLayout.NORTH);
        panel.add(passwordField, BorderLayout.CENTER);

        // Charger l'icône depuis les ressources
        ImageIcon icon = null;
        // The path is resolved against BjEtokenDriverApplication, so a path with a leading slash
        // starts at the classpath root. A missing resource gives a null URL, and the dialog then
        // shows no icon instead of failing.
        URL iconUrl = BjEtokenDriverApplication.class.getResource(iconName);
        if (iconUrl != null) {
            icon = new ImageIcon(iconUrl);
        }

        int result = JOptionPane.showConfirmDialog(
                null, // null pour centrer sur l'écran
                panel,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                icon); // Icône spécifiée

        if (result == JOptionPane.OK_OPTION) {
            // An empty field returns an empty array, not null, so null only ever means cancelled.
            // Each call returns a new array, which the caller may clear after use.
            return passwordField.getPassword();
        }

        return null;
    }

    /**
     * Affiche un dialogue de saisie de mot de passe avec centrage garanti
     * @param title Titre de la fenêtre et du dialogue
     * @param iconName Chemin de l'icône (ex: "/static/assets/images/logo.png")
     * @return Le mot de passe saisi, null si annulé
     */
    public static char[] promptPasswordModal(String title, String iconName) {
        // Carries the value out of the lambda that runs on the event thread. It stays null unless
        // OK or Enter sets it.
        final AtomicReference<char[]> result = new AtomicReference<>(null);

        try {
            // Blocks the caller until the dialog is disposed, because setVisible(true) on a modal
            // dialog only returns then. Do not call this from the event dispatch thread:
            // invokeAndWait throws an Error there, and the catch below does not intercept an
            // Error.
            SwingUtilities.invokeAndWait(() -> {
                // Créer le dialogue manuellement pour un meilleur contrôle
                JDialog dialog = new JDialog((Frame) null, title, true);
                // Closing through the window frame disposes the dialog without setting result, so
                // it reads as a cancel.
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.setAlwaysOnTop(true); // Force au premier-plan

                // Créer le contenu
                JPanel panel = new JPanel(new BorderLayout(10, 10));
                panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

                JLabel label = new JLabel("Entrez votre mot de passe :");
                label.setHorizontalAlignment(JLabel.CENTER);

                JPasswordField passwordField = new JPasswordField(30);

                // Ajout des éléments comme pour promptPassword
                panel.add(label, BorderLayout.NORTH);
                panel.add(passwordField, BorderLayout.CENTER);

                // Boutons
                JPanel buttonPanel = new JPanel(new FlowLayout());
                JButton okButton = new JButton("OK");
                JButton cancelButton = new JButton("Annuler");

                okButton.addActionListener(e -> {
                    // Enter in the field (see below) stores the result the same way as OK.
                    result.set(passwordField.getPassword());
                    dialog.dispose();
                });

                cancelButton.addActionListener(e -> {
                    dialog.dispose();
                });

                // A JPasswordField fires its ActionListener when Enter is pressed.
                passwordField.addActionListener(e -> {
                    result.set(passwordField.getPassword());
                    dialog.dispose();
                });

                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
                panel.add(buttonPanel, BorderLayout.SOUTH);

                // Charger l'icône si spécifiée
                URL iconUrl = PasswordPrompt.class.getResource(iconName);
                if (iconUrl != null) {
                    try {
                        ImageIcon icon = new ImageIcon(iconUrl);
                        // Only the window icon is set, scaled to 48x48. Unlike promptPassword,
                        // nothing is shown inside the content.
                        dialog.setIconImage(icon.getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH));
                    } catch (Exception ex) {
                        // Icône ignorée si erreur
                        ex.printStackTrace();
                    }
                }

                // Ajouter le contenu et afficher
                dialog.setContentPane(panel);
                // pack must follow setContentPane so the size comes from the final content. It
                // must also come before setLocationRelativeTo so centring uses that size.
                dialog.pack();
                dialog.setLocationRelativeTo(null); // Centrer
                dialog.setResizable(false);

                // Focus sur le champ de mot de passe
                passwordField.requestFocusInWindow();

                // Assurer que le dialogue est visible
                dialog.toFront();
                dialog.requestFocus();

                // Blocks here until a button, Enter or the close box disposes the dialog. The
                // focus calls above must therefore come first.
                dialog.setVisible(true);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // null if cancelled, closed, or if invokeAndWait failed.
        return result.get();
    }

    /**
     * Affiche un dialogue de saisie de mot de passe avec option de mémorisation et durée
     *
     * @param title Titre du dialogue
     * @param iconName Nom de l'icône
     * @return PasswordWithDuration contenant le mot de passe, l'option mémorisation et la durée
     */
    public static PasswordWithDuration promptPasswordWithDuration(String title, String iconName) {
        // A null message and zero attempts give the first-try layout, with no message panel.
        return showPasswordWithDuration(title, iconName, null, 0);
    }

    /**
     * Affiche un dialogue de saisie de mot de passe avec affichage d'erreur
     *
     * @param title Titre du dialogue
     * @param iconName Nom de l'icône
     * @param errorMessage Message d'erreur à afficher au-dessus du champ
     * @param attemptCount Nombre de tentatives déjà effectuées (0 = première fois)
     * @return PasswordWithDuration contenant le mot de passe, l'option mémorisation et la durée
     */
    public static PasswordWithDuration showPasswordWithDuration(String title, String iconName, String errorMessage, int attemptCount) {
        // Stays null unless OK or Enter builds a result. Closing or cancelling leaves it null.
        final AtomicReference<PasswordWithDuration> result = new AtomicReference<>(null);

        try {
            SwingUtilities.invokeAndWait(() -> {
                // Créer le dialogue
                JDialog dialog = new JDialog((Frame) null, title, true);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.setAlwaysOnTop(true);

                // Créer le contenu
                JPanel panel = new JPanel(new BorderLayout(10, 10));
                panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

                // Zone de message d'erreur (optionnelle)
                JPanel messagePanel = new JPanel(new BorderLayout(5, 10));

                // The error and attempt labels only appear with a non-empty message. An attempt
                // count on its own shows nothing.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    JLabel errorLabel = new JLabel(
                            "<html><div style='color: red; font-weight: bold;'>" + errorMessage + "</div></html>"
                    );
                    errorLabel.setHorizontalAlignment(JLabel.CENTER);
                    messagePanel.add(errorLabel, BorderLayout.NORTH);

                    // Nombre de tentatives si applicable
                    if (attemptCount > 0) {
                        // Shows the upcoming attempt: attemptCount 1 displays "Tentative 2 / 3".
                        // The 3 is display text only; nothing here enforces a limit.
                        JLabel attemptLabel = new JLabel(
                                "<html><div style='color: #666;'>Tentative " + (attemptCount + 1) + " / 3</div></html>"
                        );
                        attemptLabel.setHorizontalAlignment(JLabel.CENTER);
                        messagePanel.add(attemptLabel, BorderLayout.SOUTH);
                    }
                }

                JLabel label = new JLabel("Entrez votre mot de passe :");
                label.setHorizontalAlignment(JLabel.LEFT);
                JPasswordField passwordField = new JPasswordField(30);

                // Panel pour les options
                JPanel fieldPanel = new JPanel(new BorderLayout(5, 5));
                fieldPanel.add(label, BorderLayout.NORTH);
                fieldPanel.add(passwordField, BorderLayout.CENTER);

                // Panel des options
                JCheckBox memorizecheckBox = new JCheckBox("Mémoriser le mot de passe", false);
                memorizecheckBox.setHorizontalAlignment(JCheckBox.LEFT);


                // Sélecteur de durée désactivé initialement
                JLabel durationLabel = new JLabel("Durée de mémorisation :");
                durationLabel.setHorizontalAlignment(JLabel.LEFT);
                // The label and combo start disabled to match the unchecked box. The checkbox
                // listener keeps them in step.
                durationLabel.setEnabled(false);

                // COMBOBOX LIERE A L'ENUM
                JComboBox<PasswordMemorizationDuration> duration = new JComboBox<>(PasswordMemorizationDuration.copyValues());
                // A duration is still returned when memorize is unchecked, so callers should check
                // getMemorize first.
                duration.setSelectedItem(PasswordMemorizationDuration.getDefault());
                duration.setEnabled(false);
                // Renderer pour afficher le label au lieu du nom d'enum
                duration.setRenderer(new PasswordDurationRenderer());


                // Listener sur la checkbox pour activer/désactiver la durée
                memorizecheckBox.addActionListener(e -> {
                    boolean selected = memorizecheckBox.isSelected();
                    durationLabel.setEnabled(selected);
                    duration.setEnabled(selected);
                });

                JPanel optionsPanel = new JPanel(new BorderLayout(5, 5));
                optionsPanel.add(memorizecheckBox, BorderLayout.NORTH);
                optionsPanel.add(durationLabel, BorderLayout.CENTER);
                optionsPanel.add(duration, BorderLayout.SOUTH);

                // Assembler les composants
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    JPanel centerPanel = new JPanel(new BorderLayout(10, 10));
                    centerPanel.add(fieldPanel, BorderLayout.NORTH);
                    centerPanel.add(optionsPanel, BorderLayout.CENTER);

                    panel.add(messagePanel, BorderLayout.NORTH);
                    panel.add(centerPanel, BorderLayout.CENTER);
                } else {
                    panel.add(fieldPanel, BorderLayout.NORTH);
                    panel.add(optionsPanel, BorderLayout.CENTER);
                }

                // Boutons
                JPanel buttonPanel = new JPanel(new FlowLayout());
                JButton okButton = new JButton("OK");
                JButton cancelButton = new JButton("Annuler");

                okButton.addActionListener(e -> {
                    // OK and Enter build the same result; keep the two listeners identical.
                    char[] pwd = passwordField.getPassword();
                    boolean memorize = memorizecheckBox.isSelected();
                    PasswordMemorizationDuration selectedDuration = (PasswordMemorizationDuration) duration.getSelectedItem();

                    result.set(new PasswordWithDuration(pwd, memorize, selectedDuration));
                    dialog.dispose();
                });

                cancelButton.addActionListener(e -> {
                    dialog.dispose();
                });

                passwordField.addActionListener(e -> {
                    char[] pwd = passwordField.getPassword();
                    boolean memorize = memorizecheckBox.isSelected();
                    PasswordMemorizationDuration selectedDuration = (PasswordMemorizationDuration) duration.getSelectedItem();

                    result.set(new PasswordWithDuration(pwd, memorize, selectedDuration));
                    dialog.dispose();
                });

                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
                panel.add(buttonPanel, BorderLayout.SOUTH);

                // Charger l'icône si spécifiée
                URL iconUrl = PasswordPrompt.class.getResource(iconName);
                if (iconUrl != null) {
                    try {
                        ImageIcon icon = new ImageIcon(iconUrl);
                        dialog.setIconImage(icon.getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Ajouter le contenu et afficher
                dialog.setContentPane(panel);
                dialog.pack();
                dialog.setLocationRelativeTo(null); // Centrer
                dialog.setResizable(false);
                passwordField.requestFocusInWindow();
                dialog.toFront();
                dialog.requestFocus();
                // Blocks until dispose, as in promptPasswordModal.
                dialog.setVisible(true);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // null means cancelled or closed. Otherwise the password may be an empty array.
        return result.get();
    }

    /**
     * Classe pour retourner le mot de passe et les options mémorisation/durée
     */
    public static class PasswordWithDuration {
        private final char[] password;
        private final boolean memorize;
        private final PasswordMemorizationDuration duration;

        /**
         * The array is stored as given, without copying.
         */
        public PasswordWithDuration(char[] password, boolean memorize, PasswordMemorizationDuration duration) {
            this.password = password;
            this.memorize = memorize;
            this.duration = duration;
        }

        /**
         * Returns the stored array itself, so clearing it also clears the holder.
         */
        public char[] getPassword() {
            return password;
        }

        public boolean getMemorize() {
            return memorize;
        }

        public PasswordMemorizationDuration getDuration() {
            return duration;
        }
    }


    /**
     * Point d'entrée
     */
    public static void main(String[] _args) {
        final String title = "BJ e-Token Driver";
        final String iconPath = "/static/assets/images/logo.png";

        // Utiliser la méthode avec durée
        PasswordWithDuration result = promptPasswordWithDuration(title, iconPath);
        if (result != null) {
            System.out.println("Mot de passe saisi : " + new String(result.getPassword()));
            System.out.println("Mémoriser : " + result.getMemorize());
            System.out.println("Durée sélectionnée : " + result.getDuration().getLabel());
        } else {
            System.out.println("Annulé par l'utilisateur.");
        }
    }
}
