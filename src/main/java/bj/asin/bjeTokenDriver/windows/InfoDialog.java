/*
 * Builds a non-resizable, always-on-top notice window with an icon and HTML text in a white top
 * panel, a second HTML text in the centre, and two buttons to contact support or acknowledge.
 * initComponents lays out all components once with GroupLayout and BorderLayout and packs the
 * frame. setMessage replaces the icon and both texts afterwards but does not re-pack, so the frame
 * keeps the size computed from its initial content. onContactSupport hands a mail URI to
 * Util.openUri and onAgree disposes the window. main selects the Windows look and feel when it is
 * installed and posts an InfoDialogRunner to the event thread.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.utils.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.Objects;
import java.util.logging.Level;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoDialog extends JFrame {
    private static final Logger logger = LoggerFactory.getLogger(InfoDialog.class);
    /**
     * Classpath resource paths in the form setMessage expects for iconPath; the crisis path is
     * also the icon that initComponents loads at first.
     */
    public static String crisisIconPath = "/static/assets/images/crisis.png";
    public static String markIconPath = "/static/assets/images/mark.png";
    private JLabel iconLabel;
    private JLabel messageLabel;
    private JLabel textLabel;
    private JButton supportButton;
    private JButton understoodButton;
    private JPanel mainPanel;
    private JPanel messagePanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private JPanel eastSpacer;
    private JPanel westSpacer;
    private JPanel firstSpacer;
    private JSeparator separator;


    /**
     * initComponents packs the frame, so setLocationRelativeTo(null) must follow it in order to
     * centre the frame using its real size.
     */
    public InfoDialog() {
        this.setTitle("BJ eToken Driver");
        this.initComponents();
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The window listener and both button listeners receive this instance.
        this.addWindowListener(new InfoDialogWindowListener(this));
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(null);
        this.setAlwaysOnTop(true);
        this.setResizable(false);
        this.toFront();
        this.requestFocus();
    }

    private void initComponents() {

        this.mainPanel = new JPanel();
        this.buttonPanel = new JPanel();
        this.supportButton = new JButton();
        this.understoodButton = new JButton();
        this.messagePanel = new JPanel();
        this.iconLabel = new JLabel();
        this.textLabel = new JLabel();
        this.centerPanel = new JPanel();
        this.messageLabel = new JLabel();
        this.separator = new JSeparator();
        this.eastSpacer = new JPanel();
        this.westSpacer = new JPanel();
        this.firstSpacer = new JPanel();

        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.mainPanel.setName("");
        this.mainPanel.setLayout(new BorderLayout());

        // The button row is held at 48 pixels high while it can stretch in width; the buttons are
        // right-aligned.
        this.buttonPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 48));
        this.buttonPanel.setPreferredSize(new Dimension(400, 48));
        this.buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        this.supportButton.setForeground(new Color(237, 166, 30));
        this.supportButton.setText("Contacter le support");
        this.supportButton.setMaximumSize(new Dimension(150, 48));
        this.supportButton.setPreferredSize(new Dimension(140, 32));
        this.supportButton.addActionListener(new InfoDialogSupportListener(this));
        this.buttonPanel.add(supportButton);
        
        this.understoodButton.setForeground(new Color(34, 88, 136));
        this.understoodButton.setText("J'ai compris");
        this.understoodButton.setMaximumSize(new Dimension(150, 48));
        this.understoodButton.setPreferredSize(new Dimension(120, 32));
        this.understoodButton.addActionListener(new InfoDialogAgreeListener(this));
        this.buttonPanel.add(understoodButton);

        this.mainPanel.add(this.buttonPanel, BorderLayout.PAGE_END);

        this.messagePanel.setBackground(new Color(255, 255, 255));
        this.messagePanel.setPreferredSize(new Dimension(383, 120));
        this.messagePanel.setRequestFocusEnabled(false);

        // This first icon is used at its file size; only setMessage scales icons to 48x48.
        this.iconLabel.setIcon(new ImageIcon(getClass().getResource("/static/assets/images/crisis.png")));
        this.iconLabel.setText("jLabel1");
        this.iconLabel.setMaximumSize(new Dimension(48,48));
        this.iconLabel.setMinimumSize(new Dimension(48,48));
        this.iconLabel.setPreferredSize(new Dimension(48,48));

        // Initial HTML text; setMessage overwrites it with its first argument.
        this.textLabel.setText("<html>Lorem Ipsum is simply dummy text of the printing and typesetting industry. Lorem Ipsum has been the industry's standard dummy text ever since the 1500s, of type and scrambled it to make a type specimen <a href=\"https://studio.example\">book.</a></html>");
        this.textLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        // Horizontally the icon follows an 18-pixel margin and may stretch, then a related gap,
        // then a text label fixed at 305 pixels. Vertically the icon sits 30 pixels from the top
        // with 35 pixels below, the text starts at the container gap, and a 186-pixel gap closes
        // the group.
        var messagePanelLayout = new GroupLayout(this.messagePanel);
        this.messagePanel.setLayout(messagePanelLayout);
        messagePanelLayout
                .setHorizontalGroup(messagePanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(messagePanelLayout
                                .createSequentialGroup()
                                .addGap(18, 18, 18)
                                .addComponent(this.iconLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(this.textLabel, GroupLayout.PREFERRED_SIZE, 305, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
                );
        messagePanelLayout
                .setVerticalGroup(messagePanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(messagePanelLayout
                                .createSequentialGroup()
                                .addGroup(messagePanelLayout
                                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(messagePanelLayout
                                                .createSequentialGroup()
                                                .addGap(30, 30, 30)
                                                .addComponent(this.iconLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(35, 35, 35)
                                        )
                                        .addGroup(messagePanelLayout
                                                .createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(this.textLabel)
                                        )
                                )
                                .addGap(186, 186, 186)
                        )
                );

        this.iconLabel.getAccessibleContext().setAccessibleName("alertIcon");

        this.mainPanel.add(this.messagePanel, BorderLayout.NORTH);

        this.centerPanel.setLayout(new BorderLayout());

        // Top alignment keeps short text at the top of the centre area instead of centring it
        // vertically.
        this.messageLabel.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        this.messageLabel.setVerticalAlignment(SwingConstants.TOP);
        this.centerPanel.add(this.messageLabel, BorderLayout.CENTER);

        this.separator.setForeground(new Color(204, 204, 204));
        this.centerPanel.add(this.separator, BorderLayout.PAGE_END);

        // The east, west and top spacers are empty panels that give the centre text 8 pixels of
        // padding on the sides and top.
        this.eastSpacer.setPreferredSize(new Dimension(8, 105));

        var eastSpacerLayout = new GroupLayout(this.eastSpacer);
        this.eastSpacer.setLayout(eastSpacerLayout);
        eastSpacerLayout
                .setHorizontalGroup(eastSpacerLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 8, Short.MAX_VALUE)
                );
        eastSpacerLayout
                .setVerticalGroup(eastSpacerLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
                );

        this.centerPanel.add(this.eastSpacer, BorderLayout.LINE_END);

        this.westSpacer.setPreferredSize(new Dimension(8, 105));

        var westSpacerLayout = new GroupLayout(this.westSpacer);
        this.westSpacer.setLayout(westSpacerLayout);
        westSpacerLayout
                .setHorizontalGroup(westSpacerLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 8, Short.MAX_VALUE)
                );
        westSpacerLayout
                .setVerticalGroup(westSpacerLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
                );

        this.centerPanel.add(this.westSpacer, BorderLayout.LINE_START);

        this.firstSpacer.setPreferredSize(new Dimension(400, 8));

        var firstSpacerLayout = new GroupLayout(this.firstSpacer);
        this.firstSpacer.setLayout(firstSpacerLayout);
        firstSpacerLayout
                .setHorizontalGroup(firstSpacerLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 400, Short.MAX_VALUE)
                );
        firstSpacerLayout
                .setVerticalGroup(firstSpacerLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 8, Short.MAX_VALUE)
                );

        this.centerPanel.add(this.firstSpacer, BorderLayout.PAGE_START);

        this.mainPanel.add(this.centerPanel, BorderLayout.CENTER);

        // The content pane holds only mainPanel. Its height is at least its preferred size, 270
        // pixels by preference, and may grow without limit.
        var layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout
                .setHorizontalGroup(layout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                );
        layout
                .setVerticalGroup(layout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, 270, Short.MAX_VALUE)
                );

        this.pack();
    }

    /**
     * Builds a mailto URI and leaves opening it to Util.openUri; the event argument is not used.
     */
    final void onContactSupport(ActionEvent evt) {
        var uri = URI.create("mailto:support@helpdesk.example");
        Util.openUri(uri);
    }

    /**
     * Logs the acknowledgement and releases the window, as closing it would under
     * DISPOSE_ON_CLOSE.
     */
    final void onAgree(ActionEvent evt) {
        logger.info("I agree");
        dispose();
    }

    /**
     * The loop stops at the first installed look and feel named "Windows"; if there is none, the
     * default stays. Each of the four setup failures is logged at SEVERE through
     * java.util.logging, not SLF4J, and startup continues.
     */
    public static void main(String[] args) {

        try {
            for (var info : UIManager.getInstalledLookAndFeels()) {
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

        /* Create and display the dialog */
        EventQueue.invokeLater(new InfoDialogRunner());
    }

    /**
     * The first argument fills the top text label and the second fills the centre label, not a
     * button. Both are wrapped in html tags, so any markup in them is rendered. requireNonNull
     * throws when iconPath does not resolve, before any label changes, so the earlier content
     * stays. The icon is scaled to 48x48 to match the size fixed on iconLabel.
     */
    public void setMessage(String messageContent, String buttonText, String iconPath) {
        var icon = new ImageIcon(Objects.requireNonNull(this.getClass().getResource(iconPath))).getImage().getScaledInstance(48,48,Image.SCALE_SMOOTH);
        this.iconLabel.setIcon(new ImageIcon(icon));
        this.textLabel.setText("<html>"+messageContent+"</html>");
        this.messageLabel.setText("<html>"+buttonText+"</html>");
    }
}
