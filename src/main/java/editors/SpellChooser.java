/*
 * Presents a modal dialog that lets the user pick a locale from those OOWriter offers. init turns
 * each offered Locale into a "language-country" string, fills a combo box with them and preselects
 * the current locale. OK splits the chosen string at its first '-' and hands OOWriter a Locale
 * with an empty variant. Cancel, OK and the window's close box all end in dispose.
 */
package editors;

import com.sun.star.lang.Locale;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MainView;
import translator.ui.GridPanel;

final class SpellChooser extends JDialog implements ActionListener {

    private JButton okButton, cancelButton;
    private JComboBox localeBox;
    private OOWriter openoffice;
    private MainView parent;

    /**
     * Create a new dialog.
     *
     * @param title dialog title
     */
    SpellChooser(MainView frame, String title, OOWriter openoffice) {
        super(frame, title, true);
        this.parent = frame;
        // Lets processWindowEvent receive window events without a registered listener.
        enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);

        try {
            this.openoffice = openoffice;
            init();
            pack();
        } catch (Exception ex) {
            // If init fails, pack is skipped and the stack trace is printed; the dialog is still
            // constructed.
            ex.printStackTrace();
        }

    }

    private void init() throws Exception {
        /* Collect the available locales as language-country strings.
         */
        Locale[] locales = openoffice.getLocales();
        // A null array aborts init; an empty array proceeds and yields an empty combo box.
        if (locales == null) {
            throw new Exception();
        }
        String[] locs = new String[locales.length];
        for (int i = 0; i < locales.length; i++) {
            Locale loc = locales[i];
            // Language "en" with Country "US" gives "en-US"; an empty country gives "en-".
            String s = loc.Language + "-" + loc.Country;
            locs[i] = s;
        }

        Locale locale = openoffice.getLocale();
        String currentLoc = locale.Language + "-" + locale.Country;

        localeBox = new JComboBox(locs);
        // If the current locale's string is not in the list, this non-editable box keeps its
        // default selection.
        localeBox.setSelectedItem(currentLoc);

        /* Add the JButton and the JComboBox objects to
         * the dialog box.
         */
        okButton = new JButton(ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        final float fs = 10;
        // One bold 10-point font is derived once and shared by both buttons.
        Font font = okButton.getFont().deriveFont(Font.BOLD, fs);
        okButton.setPreferredSize(new Dimension(60, 22));
        okButton.setFont(font);

        cancelButton = new JButton(ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        cancelButton.setPreferredSize(new Dimension(80, 22));
        cancelButton.setFont(font);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        JPanel panel = new GridPanel();
        setContentPane(panel);
        panel.setLayout(new FlowLayout());
        setResizable(false);
        panel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

        // FlowLayout places them left to right in this order: cancel, locale box, OK.
        panel.add(cancelButton);
        panel.add(localeBox);
        panel.add(okButton);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing the window discards the selection just like the Cancel button; super still
        // handles the event.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    private void cancel() {
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            cancel();
        } else if (e.getSource() == okButton) {
            /* Set the locale using the values from the
             * combo box.
             */
            String s = (String) localeBox.getSelectedItem();
            if (s != null) {
                // Splits at the first '-': "pt-BR" gives language "pt" and country "BR", and "en-"
                // gives "en" with an empty country.
                int i = s.indexOf('-');
                if (i != -1) {
                    String lang = s.substring(0, i);
                    String country = s.substring(i + 1);
                    Locale alocale =
                            new Locale(lang, country, "");

                    openoffice.setLocale(alocale);
                }
            }
            // The dialog closes after OK whether or not a locale was set.
            cancel();
        }
    }
}
