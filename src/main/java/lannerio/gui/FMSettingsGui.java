/*
 * Shows a fixed-size settings window where the user picks a save folder, edits a folder-naming
 * pattern built from the placeholder tokens listed under it, and, for admin users only, toggles
 * downloading transfers for all users. The constructor builds the widgets, then fills them from
 * the static fields of ConfigAndSettings, falling back to the user's home directory when no save
 * folder is stored. Browse changes only the text field. Nothing reaches ConfigAndSettings until OK
 * copies the non-empty values back, calls saveSettings and closes the window. Cancel just
 * disposes, so edits are dropped.
 */
package lannerio.gui;

import lannerio.ConfigAndSettings;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

/**
 * Settings window - where the files are saved and how they are organized
 */
public class FMSettingsGui extends javax.swing.JFrame
{
    public FMSettingsGui()
    {
        // Must run first, because every line below writes into fields that initComponents creates.
        initComponents();

        // With no stored folder the home directory is shown, and since OK saves any non-empty
        // path, accepting the dialog unchanged turns a null setting into the home directory.
        if (ConfigAndSettings.strSaveFolder != null)
        {
            jtSavePath.setText(ConfigAndSettings.strSaveFolder);
        }
        else
        {
            jtSavePath.setText(System.getProperty("user.home"));
        }
        // When no format is stored the field keeps the default text from initComponents,
        // "<domain>/<datesent>/<description>/", and OK then stores that default.
        if (ConfigAndSettings.strSaveFormat != null)
        {
            jTextField1.setText(ConfigAndSettings.strSaveFormat);
        }

        // The content pane has no layout manager, so the window is sized by hand from the panel
        // bounds: 470 wide and 470 plus 20, giving 490 high. This overrides the size chosen by
        // pack().
        setSize(jpHolder.getWidth(), jpHolder.getHeight()+20);

        setIconImage(new ImageIcon(getClass().getResource("/images/16.png")).getImage());

        // For non-admins the checkbox is hidden. Its visibility also decides in
        // jbOK1ActionPerformed whether boolGetall is written, so a non-admin's stored value is
        // never changed here.
        cbGetAll.setVisible(ConfigAndSettings.boolAdmin);
        cbGetAll.setSelected(ConfigAndSettings.boolGetall);
    }




    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jpHolder = new javax.swing.JPanel();
        jTextField1 = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jtSavePath = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jbCancel = new javax.swing.JButton();
        btnBrowse = new javax.swing.JButton();
        jbOK1 = new javax.swing.JButton();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        cbGetAll = new javax.swing.JCheckBox();
        jLabel15 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
        jLabel17 = new javax.swing.JLabel();

        // Closing from the title bar only disposes this window, with the same effect as Cancel.
        // The login form, by contrast, exits the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(" LanneRio Settings"); // NOI18N
        setResizable(false);
        // With a null layout every control is placed through setBounds, so moving or adding one
        // means picking coordinates by hand inside the 470 by 470 panel.
        getContentPane().setLayout(null);

        jpHolder.setLayout(null);

        jTextField1.setFont(new java.awt.Font("Tahoma", 0, 12));
        jTextField1.setText("<domain>/<datesent>/<description>/");
        // Pressing Enter here calls jTextField1ActionPerformed, which has an empty body, so Enter
        // neither saves nor closes the window.
        jTextField1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });
        jpHolder.add(jTextField1);
        jTextField1.setBounds(10, 120, 450, 21);

        jLabel2.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel2.setText("Files are saved to:");
        jpHolder.add(jLabel2);
        jLabel2.setBounds(10, 20, 160, 15);

        // Read-only, so the folder can only change through Browse, which always writes an absolute
        // path.
        jtSavePath.setEditable(false);
        jtSavePath.setFont(new java.awt.Font("Tahoma", 0, 12));
        jpHolder.add(jtSavePath);
        jtSavePath.setBounds(10, 40, 350, 20);

        // The token legend rows sit at y 160 to 280 in 20-pixel steps, in the order domain, email,
        // datesent, subject, description, id, to, with each explanation at x 110 on the same row.
        // A new token needs a free row and a matching label pair.
        jLabel3.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel3.setText("<domain>");
        jpHolder.add(jLabel3);
        jLabel3.setBounds(10, 160, 90, 15);

        jLabel4.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel4.setText("<email>");
        jpHolder.add(jLabel4);
        jLabel4.setBounds(10, 180, 80, 15);

        jLabel5.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel5.setText("<to>");
        jpHolder.add(jLabel5);
        jLabel5.setBounds(10, 280, 90, 15);

        jLabel6.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel6.setText("<subject>");
        jpHolder.add(jLabel6);
        jLabel6.setBounds(10, 220, 80, 15);

        jLabel7.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel7.setText("<description>");
        jpHolder.add(jLabel7);
        jLabel7.setBounds(10, 240, 90, 15);

        jLabel8.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel8.setText("- The domain of the sender. E.g. sender.example");
        jpHolder.add(jLabel8);
        jLabel8.setBounds(110, 160, 300, 14);

        jLabel9.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel9.setText("- The email of the sender. E.g. alex@sender.example");
        jpHolder.add(jLabel9);
        jLabel9.setBounds(110, 180, 320, 14);

        jLabel10.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel10.setText("- The recipient(s) of the transfer");
        jpHolder.add(jLabel10);
        jLabel10.setBounds(110, 280, 310, 14);

        jLabel11.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel11.setText("- The subject specified by sender");
        jpHolder.add(jLabel11);
        jLabel11.setBounds(110, 220, 340, 14);

        jLabel12.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel12.setText("- The description specified by the sender");
        jpHolder.add(jLabel12);
        jLabel12.setBounds(110, 240, 310, 14);

        jbCancel.setFont(new java.awt.Font("Tahoma", 0, 12));
        jbCancel.setText("Cancel");
        jbCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbCancelActionPerformed(evt);
            }
        });
        jpHolder.add(jbCancel);
        // OK and Cancel sit at y 420, near the bottom of the 470-pixel panel, below the checkbox
        // at y 350.
        jbCancel.setBounds(150, 420, 69, 25);

        btnBrowse.setFont(new java.awt.Font("Tahoma", 0, 12));
        btnBrowse.setText("Browse");
        btnBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });
        jpHolder.add(btnBrowse);
        btnBrowse.setBounds(370, 38, 90, 25);

        jbOK1.setFont(new java.awt.Font("Tahoma", 0, 12));
        jbOK1.setText("OK");
        jbOK1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbOK1ActionPerformed(evt);
            }
        });
        jpHolder.add(jbOK1);
        jbOK1.setBounds(230, 420, 51, 25);

        jLabel13.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel13.setText("<datesent>");
        jpHolder.add(jLabel13);
        jLabel13.setBounds(10, 200, 80, 15);

        jLabel14.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel14.setText("- The date the files were sent - YYYY-MM-DD HHMM AM");
        jpHolder.add(jLabel14);
        jLabel14.setBounds(110, 200, 340, 14);

        // No font is set here, so this checkbox uses the look-and-feel default, unlike the other
        // controls.
        cbGetAll.setText("Download transfers for all users in company");
        jpHolder.add(cbGetAll);
        cbGetAll.setBounds(10, 350, 240, 23);

        jLabel15.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel15.setText("Organization of files:");
        jpHolder.add(jLabel15);
        jLabel15.setBounds(10, 100, 190, 15);

        jLabel16.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel16.setText("<id>");
        jpHolder.add(jLabel16);
        jLabel16.setBounds(10, 260, 90, 15);

        jLabel17.setFont(new java.awt.Font("Tahoma", 0, 12));
        jLabel17.setText("- The unique id of the transfer. E.g. SKJFIHETQRETCMM");
        jpHolder.add(jLabel17);
        jLabel17.setBounds(110, 260, 310, 14);

        getContentPane().add(jpHolder);
        jpHolder.setBounds(0, 0, 470, 470);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Leaves ConfigAndSettings untouched, so both typed edits and a browsed folder are discarded.
     */
    private void jbCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbCancelActionPerformed
        dispose();
    }//GEN-LAST:event_jbCancelActionPerformed

    private void btnBrowseActionPerformed(java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_btnBrowseActionPerformed
        // Directory-only mode keeps plain files from being chosen as the save location.
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Preselects the saved folder only when it is non-empty and still exists on disk. It reads
        // the stored setting, not the text field, so a folder browsed earlier but not yet
        // confirmed with OK is not preselected.
        if(ConfigAndSettings.strSaveFolder !=null&& !ConfigAndSettings.strSaveFolder.equals(""))
        {
            File f=new File(ConfigAndSettings.strSaveFolder);
            if (f.exists())
                fc.setSelectedFile(f);
        }
        // A null parent centres the dialog on the screen. "Select" replaces the approve button
        // text. Cancelling or closing returns another value and leaves the field as it was.
        int returnVal = fc.showDialog(null, "Select");

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            jtSavePath.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_btnBrowseActionPerformed

    private void jTextField1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextField1ActionPerformed
}//GEN-LAST:event_jTextField1ActionPerformed

    private void jbOK1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbOK1ActionPerformed
        // An empty path keeps the previous setting instead of clearing it.
        if (jtSavePath.getText() != null && !jtSavePath.getText().equals("")) {
            ConfigAndSettings.strSaveFolder = jtSavePath.getText();
        }
        // Likewise, an emptied pattern keeps the previous format, so this dialog cannot clear the
        // format.
        if (!jTextField1.getText().equals("")) {
            ConfigAndSettings.strSaveFormat = jTextField1.getText();
        }
        // Only admins see the checkbox, so only their choice is written back.
        if (cbGetAll.isVisible()) {
            ConfigAndSettings.boolGetall = cbGetAll.isSelected();
        }

        // Runs after all three values are updated, so one save covers every change. The window is
        // then disposed.
        ConfigAndSettings.saveSettings();

        dispose();
    }//GEN-LAST:event_jbOK1ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnBrowse;
    private javax.swing.JCheckBox cbGetAll;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    /**
     * Folder organization pattern, copied to strSaveFormat on OK.
     */
    private javax.swing.JTextField jTextField1;
    private javax.swing.JButton jbCancel;
    private javax.swing.JButton jbOK1;
    private javax.swing.JPanel jpHolder;
    /**
     * Save folder path, filled by the constructor or by Browse.
     */
    private javax.swing.JTextField jtSavePath;
    // End of variables declaration//GEN-END:variables

}
