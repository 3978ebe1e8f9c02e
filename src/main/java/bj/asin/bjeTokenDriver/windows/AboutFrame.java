/*
 * Builds a fixed-size, always-on-top tabbed window with a settings tab, an optional
 * consent-management tab and an about tab, and stores one integer setting in the Preferences node
 * given to the constructor. The constructor first runs initComponents, which creates, lays out and
 * packs every component. It then overwrites the days field and version text with live values and
 * sets window behaviour after the pack, so centring uses the final size. saveSettings writes the
 * days field back under the same key the constructor reads, with 30 as the default. main only
 * picks the Nimbus look and feel and queues a runnable on the event thread.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.payload.Version;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.text.AbstractDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fenêtre à onglets de BJ eToken Driver :
 * - Onglet Paramètres (durée d'alerte d'expiration du certificat)
 * - Onglet Consentements
 * - Onglet À propos
 */
public class AboutFrame extends JFrame {
    private static final Logger logger = LoggerFactory.getLogger(AboutFrame.class);
    /**
     * Preferences node shared by the constructor, which reads "day_bjetoken_certificate_alert"
     * with a default of 30, and by saveSettings, which writes that key; both must use the
     * identical key string.
     */
    private final Preferences prefs;

    public AboutFrame(Preferences prefs) {
        this.prefs = prefs;
        this.setTitle("BJ eToken Driver");

        // initComponents must run first: it creates daysField, versionValueLabel and the other
        // components that the following lines dereference, and its pack gives the frame its final
        // size before centring.
        initComponents();

        // Charger les paramètres existants
        daysField.setText(String.valueOf(prefs.getInt("day_bjetoken_certificate_alert", 30)));

        // This runs after initComponents, so it replaces the EXIT_ON_CLOSE set there; closing the
        // window then disposes only this frame instead of ending the JVM.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.addWindowListener(new AboutFrameCloseListener(this));
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // A null argument centres the frame on the screen, using the size computed by pack inside
        // initComponents.
        this.setLocationRelativeTo(null); // Centrer la boîte de dialogue
        this.setAlwaysOnTop(true);
        // A fixed size keeps the 600 by 450 preferred tab area and the GroupLayout gaps as laid
        // out.
        this.setResizable(false);
        // Replaces the "1.3.5" text set in initComponents with the value returned by Version at
        // runtime.
        this.versionValueLabel.setText(new Version().getVersion());

        ((AbstractDocument) daysField.getDocument()).setDocumentFilter(new DigitsOnlyDocumentFilter(this));
    }

    /**
     * Creates every component, lays out each tab with GridBagLayout or GroupLayout, adds the tabs
     * in display order and packs the frame. It reads no preferences itself, so the "30" it puts in
     * daysField is overwritten by the constructor.
     */
    private void initComponents() {
        // Initialisation des composants
        this.tabbedPane = new JTabbedPane();
        this.parametersPanel = new JPanel();
        this.headerLabel = new JLabel();
        this.formPanel = new JPanel();
        this.alertLabel = new JLabel();
        this.daysField = new JTextField();
        this.buttonPanel = new JPanel();
        this.saveButton = new JButton();
        this.aboutPanel = new JPanel();
        this.logoLabel = new JLabel();
        this.descriptionLabel = new JLabel();
        this.versionLabel = new JLabel();
        this.versionValueLabel = new JLabel();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // Short.MAX_VALUE leaves the height unbounded while the width is capped at
        // 600.
        tabbedPane.setMaximumSize(new Dimension(600, Short.MAX_VALUE));
        tabbedPane.setPreferredSize(new Dimension(600, 450));

        parametersPanel.setPreferredSize(new Dimension(400, 283));

        headerLabel.setText("Paramètre de BJ eToken Driver");

        formPanel.setLayout(new GridBagLayout());

        this.alertLabel.setText("<html>Alerte expiration certificat (jours) </html>");
        this.alertLabel.setMinimumSize(new Dimension(150, 16));
        this.alertLabel.setPreferredSize(new Dimension(150, 32));
        formPanel.add(this.alertLabel, new GridBagConstraints());

        daysField.setText("30");
        daysField.setToolTipText("");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // alertLabel uses default relative constraints, so it lands in column 0 of the first row.
        // daysField follows in columns 1 and 2, and with weightx 1.0 it takes all the extra width.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        formPanel.add(daysField, gridBagConstraints);

        saveButton.setText("Enregistrer");
        saveButton.addActionListener(new AboutFrameSaveListener(this));

        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        // A gap of minimum 0, preferred 154 and unbounded maximum sits before saveButton, so the
        // button stays at the trailing edge of buttonPanel however wide it grows.
        buttonPanelLayout.setHorizontalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, buttonPanelLayout.createSequentialGroup()
                                .addGap(0, 154, Short.MAX_VALUE)
                                .addComponent(saveButton))
        );
        // The flexible gap above saveButton keeps it at the bottom of buttonPanel when extra
        // height is given.
        buttonPanelLayout.setVerticalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, buttonPanelLayout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(saveButton))
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        // With gridx 1 and a relative gridy, the
        // button row sits under daysField in its column and spans to the end of the row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(buttonPanel, gridBagConstraints);

        GroupLayout parametersPanelLayout = new GroupLayout(parametersPanel);
        parametersPanel.setLayout(parametersPanelLayout);
        parametersPanelLayout.setHorizontalGroup(
                parametersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(parametersPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(parametersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(formPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(parametersPanelLayout.createSequentialGroup()
                                                .addComponent(headerLabel)
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // The header and formPanel stack from the top. The 200-pixel bottom gap has equal minimum,
        // preferred and maximum, so it never shrinks when the tab is short.
        parametersPanelLayout.setVerticalGroup(
                parametersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(parametersPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(headerLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(formPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(200, 200, 200)) // Espace en bas
        );

        // Tabs appear in the order added: Paramètre first, then Consentements if its panel builds,
        // then A propos.
        tabbedPane.addTab("Paramètre", parametersPanel);

        // Onglet À propos
        logoLabel.setIcon(new ImageIcon(Objects.requireNonNull(getClass().getResource("/static/assets/images/asin.png"))));

        descriptionLabel.setText("<html>BJ eToken Driver est un logiciel développé par l’Agence des Systèmes d’Information et du Numérique (ASIN). Il permet aux utilisateurs de signer électroniquement des documents en toute sécurité à l’aide de leur Local ID ou d’un jeton USB délivré par le gouvernement du Bénin. <br>Conçu pour faciliter l’authentification et la validation des transactions sur les plateformes web, BJ eToken Driver garantit une signature numérique fiable et conforme aux normes en vigueur, renforçant ainsi la sécurité et la confiance dans les services en ligne.</html>");

        versionLabel.setText("Version : ");

        // Bold 12-point Segoe UI; where that font is not installed, AWT substitutes a default
        // face.
        versionValueLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        versionValueLabel.setText("1.3.5");

        GroupLayout aboutPanelLayout = new GroupLayout(aboutPanel);
        aboutPanel.setLayout(aboutPanelLayout);
        // descriptionLabel gets a preferred width of 0 with its minimum tied to that preference.
        // Its width therefore comes from the other members of the column and the tab size, not
        // from the one-line length of its HTML text.
        aboutPanelLayout.setHorizontalGroup(
                aboutPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(aboutPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(aboutPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(descriptionLabel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                        .addComponent(logoLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(aboutPanelLayout.createSequentialGroup()
                                                .addComponent(versionLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(versionValueLabel)
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // The logo row is fixed at 90 pixels high, the version label and value share a baseline,
        // and a fixed 63-pixel gap closes the column.
        aboutPanelLayout.setVerticalGroup(
                aboutPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(aboutPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(logoLabel, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(descriptionLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(aboutPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(versionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(versionValueLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGap(63, 63, 63))
        );

        // Onglet Consentements

        try {
            // Any exception while building or adding this panel is only logged. The frame still
            // opens with two tabs, and A propos becomes the second.
            var consentPanel = new ConsentManagementPanel();
            tabbedPane.addTab("Consentements", consentPanel);

            logger.info("Onglet de gestion des consentements ajouté");

        } catch (Exception e) {
            logger.error("Erreur lors de l'ajout de l'onglet consentements", e);
        }

        tabbedPane.addTab("A propos", aboutPanel);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack runs after every tab is added, so the frame size reflects the 600 by 450 preferred
        // size of tabbedPane plus the frame borders.
        pack();
    }

    /**
     * Sauvegarde les paramètres
     */
    final void saveSettings(ActionEvent evt) {
        // parseInt throws NumberFormatException for an empty field or for digits beyond the int
        // range (above 2147483647). The stored value then stays unchanged and the next line is
        // skipped, so the button stays enabled.
        prefs.putInt("day_bjetoken_certificate_alert", Integer.parseInt(daysField.getText()));
        // Reached only after putInt returns, so the button is disabled only for a value that was
        // actually written.
        saveButton.setEnabled(false);
    }

    public static void main(String args[]) {
        try {
            // The loop stops at the first installed look and feel named Nimbus; if none is
            // installed, the default look and feel stays in place.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each look-and-feel failure is logged at SEVERE through java.util.logging rather than
            // the SLF4J logger, and startup continues with whatever look and feel is active.
            java.util.logging.Logger.getLogger(AboutFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(AboutFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(AboutFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(AboutFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The runnable is queued on the event-dispatch thread only after the look and feel is
        // chosen, so any Swing components it creates pick up that look and feel.
        EventQueue.invokeLater(new EmptyRunnable());
    }

    // Composants de l'interface
    private JTextField daysField;
    private JLabel headerLabel;
    private JLabel alertLabel;
    private JLabel logoLabel;
    private JLabel descriptionLabel;
    private JLabel versionLabel;
    private JPanel parametersPanel;
    private JPanel aboutPanel;
    private JPanel formPanel;
    private JPanel buttonPanel;
    private JTabbedPane tabbedPane;
    /**
     * Unlike the other components, saveButton has package access, so classes in this package can
     * reach it directly.
     */
    JButton saveButton;
    private JLabel versionValueLabel;
}
