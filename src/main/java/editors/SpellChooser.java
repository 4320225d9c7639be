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

/**
 * Modal dialog for picking the locale that OOWriter uses.
 */
final class SpellChooser extends JDialog implements ActionListener {

    private JButton jb1, jb2;
    private JComboBox enbox;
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
        // Lets processWindowEvent receive WINDOW_CLOSING without a registered listener.
        enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);

        try {
            this.openoffice = openoffice;
            // If init throws, the trace is printed and pack() is skipped, so the dialog is left
            // without its controls.
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void init() throws Exception {
        /* Collect the available locales as language-country strings.
         */
        Locale[] locales = openoffice.getLocales();
        // A null list aborts init. An empty list still builds an empty combo box.
        if (locales == null) {
            throw new Exception();
        }
        String[] locs = new String[locales.length];
        for (int i = 0; i < locales.length; i++) {
            Locale loc = locales[i];
            // Entries take the form Language-Country, e.g. "en" and "US" give "en-US".
            String s = loc.Language + "-" + loc.Country;
            locs[i] = s;
        }

        Locale locale = openoffice.getLocale();
        String currentLoc = locale.Language + "-" + locale.Country;

        enbox = new JComboBox(locs);
        // If the current locale is not in the list, the combo box keeps its default selection.
        enbox.setSelectedItem(currentLoc);

        /* Add the JButton and the JComboBox objects to
         * the dialog box.
         */
        jb1 = new JButton(ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        final float fs = 10;
        Font font = jb1.getFont().deriveFont(Font.BOLD, fs);
        jb1.setPreferredSize(new Dimension(60, 22));
        jb1.setFont(font);

        jb2 = new JButton(ResourceBundle.getBundle("editors/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jb2.setPreferredSize(new Dimension(80, 22));
        jb2.setFont(font);

        jb1.addActionListener(this);
        jb2.addActionListener(this);

        JPanel panel3 = new GridPanel();
        setContentPane(panel3);
        panel3.setLayout(new FlowLayout());
        setResizable(false);
        panel3.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

        // FlowLayout places them left to right: Cancel, locale list, OK.
        panel3.add(jb2);
        panel3.add(enbox);
        panel3.add(jb1);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing the window acts like Cancel and leaves the locale unchanged.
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
        if (e.getSource() == jb2) {
            cancel();
        } else if (e.getSource() == jb1) {
            /* Set the locale using the values from the
             * combo box.
             */
            String s = (String) enbox.getSelectedItem();
            if (s != null) {
                // Split at the first '-', e.g. "en-US" gives language "en" and country "US". The
                // variant is left empty.
                int i = s.indexOf('-');
                if (i != -1) {
                    String lang = s.substring(0, i);
                    String country = s.substring(i + 1);
                    Locale alocale =
                            new Locale(lang, country, "");

                    openoffice.setLocale(alocale);
                }
            }
            // The dialog closes after OK whether or not a locale was applied.
            cancel();
        }
    }
}
