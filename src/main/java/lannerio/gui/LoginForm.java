/*
 * Starts the application and shows its login window. main configures log4j from log4j.xml, parses
 * command-line options with JCommander into a ConfigAndSettings instance, loads saved settings and
 * creates the login form, which is shown only when not running as a service. A login comes from
 * the button, the Enter key in either field, doLogin, or autoLogin with stored credentials. It
 * disables the controls and runs the two API calls on a background thread. On success it stores
 * the credentials, builds the downloader window on the event thread and disposes itself. On
 * failure it re-enables the controls and either offers a password reset link or shows the error.
 */
package lannerio.gui;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import lannerio.ConfigAndSettings;
import lannerio.Util;
import lannerio.communication.ApiAuthenticationLogin;
import lannerio.communication.ApiUserGet;
import lannerio.communication.FilemailApiException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;

public class LoginForm extends JFrame
{
    /**
     * Set by main to the single form instance it creates.
     */
    private static LoginForm loginForm = null;
    private static final Logger log = Logger.getLogger(LoginForm.class);

    /**
     * Ticks Remember me before logging in, so a successful auto-login keeps boolRememberPassword
     * true. main calls this in service mode too, where the form is never shown, so the login path
     * must not depend on the window being visible.
     */
    public void autoLogin(String email,String password)
    {
        jtfEmail.setText(email);
        jpPassword.setText(password);
        cbRemember.setSelected(true);
        btnLoginActionPerformed(null);
    }
    
    public LoginForm()
    {
        initComponents();

        jlLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The panel's bounds are 370 by 240, so that is the window size. On a 1920 by 1080 screen
        // the centring below gives x = (1920 - 370) / 2 = 775 and y = (1080 - 240) / 2 = 420.
        setSize(jPanel1.getWidth(), jPanel1.getHeight());

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (screenSize.width - getWidth()) / 2;
        int y = (screenSize.height - getHeight()) / 2;
        setLocation(x, y);

        // If loading the images fails, the error is only logged and the form stays usable without
        // them.
        try
        {
            jlFilemailImg1.setIcon(new ImageIcon(getClass().getResource("/images/bg.jpg")));
            jlLoading.setIcon(new ImageIcon(getClass().getResource("/images/ajax-loader.gif")));
            setIconImage(new ImageIcon(getClass().getResource("/images/16.png")).getImage());
        }
        catch (Exception e)
        {
            log.warn("Error setting icon ",e);
        }

        // The spinner stays hidden until a login attempt starts.
        jlLoading.setVisible(false);
    }


    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jtfEmail = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        btnCancel = new javax.swing.JButton();
        jlLoading = new javax.swing.JLabel();
        jpPassword = new javax.swing.JPasswordField();
        jLabel2 = new javax.swing.JLabel();
        btnLogin = new javax.swing.JButton();
        cbRemember = new javax.swing.JCheckBox();
        jlLink = new javax.swing.JLabel();
        jlFilemailImg1 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("  Log in...");       // NOI18N
        // Always on top; jlLinkMouseClicked clears this so the opened browser can come in front.
        setAlwaysOnTop(true);
        setBackground(new java.awt.Color(231, 231, 231));
        setResizable(false);
        // Without a frame there is no title-bar close button, so Cancel is the in-window way to
        // quit.
        setUndecorated(true);
        getContentPane().setLayout(null);

        jPanel1.setBackground(new java.awt.Color(231, 231, 231));
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setLayout(null);

        jtfEmail.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(181, 181, 181)));
        jtfEmail.setName("jtfEmail"); // NOI18N
        // Releasing Enter in the email field starts a login, the same as in the password field.
        jtfEmail.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jtfEmailKeyReleased(evt);
            }
        });
        jPanel1.add(jtfEmail);
        jtfEmail.setBounds(110, 90, 180, 20);

        jLabel3.setFont(new java.awt.Font("Arial", 0, 12));
        jLabel3.setText("Email:");
        jLabel3.setName("jLabel3"); // NOI18N
        jPanel1.add(jLabel3);
        jLabel3.setBounds(40, 90, 70, 20);

        btnCancel.setFont(new java.awt.Font("Arial", 0, 12));
        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel1.add(btnCancel);
        btnCancel.setBounds(200, 180, 90, 25);

        jlLoading.setBackground(new java.awt.Color(214, 210, 203));
        jlLoading.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jlLoading.setName("jlLoading"); // NOI18N
        jPanel1.add(jlLoading);
        // A 16 by 16 spinner to the right of the password field.
        jlLoading.setBounds(310, 120, 16, 16);

        jpPassword.setFont(new java.awt.Font("Tahoma", 0, 11));
        jpPassword.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(181, 181, 181)));
        jpPassword.setName("jpPassword"); // NOI18N
        jpPassword.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jpPasswordKeyReleased(evt);
            }
        });
        jPanel1.add(jpPassword);
        jpPassword.setBounds(110, 120, 180, 20);

        jLabel2.setFont(new java.awt.Font("Arial", 0, 12));
        jLabel2.setText("Password:");
        jLabel2.setName("jLabel2"); // NOI18N
        jPanel1.add(jLabel2);
        jLabel2.setBounds(40, 120, 70, 20);

        btnLogin.setFont(new java.awt.Font("Arial", 0, 12));
        btnLogin.setText("Log in");
        btnLogin.setName("btnLogin"); // NOI18N
        btnLogin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoginActionPerformed(evt);
            }
        });
        jPanel1.add(btnLogin);
        btnLogin.setBounds(110, 180, 80, 25);

        cbRemember.setFont(new java.awt.Font("Arial", 0, 12));
        cbRemember.setText("Remember me");
        cbRemember.setName("cbRemember"); // NOI18N
        cbRemember.setOpaque(false);
        jPanel1.add(cbRemember);
        cbRemember.setBounds(110, 140, 170, 23);

        jlLink.setFont(new java.awt.Font("Arial", 0, 11));
        jlLink.setForeground(new java.awt.Color(0, 0, 255));
        jlLink.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jlLink.setText("Don't have an account ?");
        jlLink.setName("jlLink"); // NOI18N
        jlLink.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jlLinkMouseClicked(evt);
            }
        });
        jPanel1.add(jlLink);
        jlLink.setBounds(90, 220, 220, 14);

        jlFilemailImg1.setBackground(new java.awt.Color(214, 210, 203));
        jlFilemailImg1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jlFilemailImg1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jlFilemailImg1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(181, 181, 181)));
        jlFilemailImg1.setName("jlFilemailImg1"); // NOI18N
        jPanel1.add(jlFilemailImg1);
        // Added last and covering the whole panel. Swing paints later-added children below earlier
        // ones, so this background image stays beneath the controls.
        jlFilemailImg1.setBounds(0, 0, 370, 240);

        getContentPane().add(jPanel1);
        jPanel1.setBounds(0, 0, 370, 240);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Exits the whole JVM, not just this window.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        dispose();
        System.exit(0);
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Public entry that runs the same path as the Log in button. A null event is fine because the
     * handler never reads it.
     */
    public void doLogin()
    {
        btnLoginActionPerformed(null);
    }
    
    /**
     * Every input is disabled first, so a second click or Enter press cannot start a second login
     * thread while one is pending. Each failure branch re-enables them.
     */
    private void btnLoginActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLoginActionPerformed
        jlLoading.setVisible(true);
        jtfEmail.setEnabled(false);
        jpPassword.setEnabled(false);
        cbRemember.setEnabled(false);
        btnCancel.setEnabled(false);
        btnLogin.setEnabled(false);

        // The network calls run off the event thread to keep the window responsive. All later
        // Swing updates go back through EventQueue.invokeLater.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Authentication must succeed before ApiUserGet runs. An exception from either
                    // call skips the credential saving below.
                    ApiAuthenticationLogin.execute(jtfEmail.getText(), new String(jpPassword.getPassword()));

                    ApiUserGet.execute();

                    // Credentials and the remember flag are stored only after both API calls
                    // succeed.
                    ConfigAndSettings.strUsername = jtfEmail.getText();
                    ConfigAndSettings.strUserPassword = new String(jpPassword.getPassword());
                    ConfigAndSettings.boolRememberPassword = cbRemember.isSelected();

                    EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            FMDownloader frame = new FMDownloader();
                            ConfigAndSettings.strUsername = jtfEmail.getText();
                            ConfigAndSettings.strUserPassword = new String(jpPassword.getPassword());

                            // The main window is set up before the downloader is started, and this
                            // login form is disposed only afterwards.
                            frame.mainWindowCreated();

                            // In service mode no user is present, so downloading starts without
                            // waiting for a click.
                            if (ConfigAndSettings.isService)
                            {
                                log.info("Filemail Receiver is running as a service - starting downloader.");
                                frame.startStopDownloader();
                            }

                                dispose();
                        }
                    });
                }
                catch (FilemailApiException ex)
                {
                    /*
                     * If wrong username/password is supplied - give the user a link to forgotten password
                     * else show error message
                     */
                    EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            jlLoading.setVisible(false);
                            jtfEmail.setEnabled(true);
                            jpPassword.setEnabled(true);
                            cbRemember.setEnabled(true);
                            btnCancel.setEnabled(true);
                            btnLogin.setEnabled(true);

                            // The link text doubles as state: jlLinkMouseClicked compares it to
                            // this exact string to choose the password reset page, so the two
                            // strings must stay identical. The password is cleared so the user
                            // retypes it.
                            if (ex.errorcode.equals(FilemailApiException.ErrorCode_WrongUsernamePassword))
                            {
                                jlLink.setText("Ops... did you forget your password?");
                                jlLink.setForeground(Color.RED);
                                jpPassword.setText("");
                                jlLoading.setVisible(false);
                                btnCancel.setVisible(true);
                                btnLogin.setVisible(true);
                                cbRemember.setVisible(true);
                                jlLink.setVisible(true);
                                jtfEmail.setEnabled(true);
                                jpPassword.setEnabled(true);
                            }
                            else
                            {
                                // Any other API error code is shown through the shared error
                                // dialog.
                                Util.showFilemailAPIErrorMessage(ex);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // Any non-API failure is logged with its stack trace, and its toString text is
                    // shown in a plain dialog after the controls are re-enabled.
                    EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            jlLoading.setVisible(false);
                            jtfEmail.setEnabled(true);
                            jpPassword.setEnabled(true);
                            cbRemember.setEnabled(true);
                            btnCancel.setEnabled(true);
                            btnLogin.setEnabled(true);
                            log.error("Unknown Exception occured",e);
                            JOptionPane.showMessageDialog(null, e.toString());
                        }
                    });
                }
            }
        }).start();
    }//GEN-LAST:event_btnLoginActionPerformed

    private void jlLinkMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jlLinkMouseClicked
        // The text chooses the target page: after a wrong password it opens the reset page,
        // otherwise the plans page. Always-on-top is dropped in both cases so the browser is not
        // hidden behind this window.
        if (jlLink.getText().equals("Ops... did you forget your password?"))
        {
            Util.openURL(ConfigAndSettings.getBaseUrl() + "?forgotpassword");
            setAlwaysOnTop(false);
        }
        else
        {
            Util.openURL(ConfigAndSettings.getBaseUrl() + "#plansAndPricing");
            setAlwaysOnTop(false);
        }
    }//GEN-LAST:event_jlLinkMouseClicked

    private void jtfEmailKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jtfEmailKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
            btnLoginActionPerformed(null);
    }//GEN-LAST:event_jtfEmailKeyReleased

    private void jpPasswordKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jpPasswordKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
            btnLoginActionPerformed(null);
    }//GEN-LAST:event_jpPasswordKeyReleased

    /**
     * Main entry of the application
     * @param args
     */
    public static void main(String args[]) {
      // The path is relative, so log4j.xml is read from the working directory.
      DOMConfigurator.configure("log4j.xml");

      // Everything below runs on the event dispatch thread, including option parsing and settings
      // loading.
      java.awt.EventQueue.invokeLater(new Runnable() {
        public void run() {

            System.out.println("LanneRio " + ConfigAndSettings.dVersion);

            ConfigAndSettings settings = new ConfigAndSettings();

            // JCommander fills the annotated fields of this instance. The code then reads console
            // from the instance, and help and isService as static fields.
            JCommander jc = new JCommander(settings);
            jc.setProgramName("LanneRio");
            try
            {
                // A parse error is only logged and printed, and startup continues with whatever
                // was parsed.
                jc.parse(args);
            }
            catch (ParameterException e)
            {
                log.warn(e);
                System.out.println(e.getMessage());
            }

            if (settings.console)
                Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%d %-5p [%t] %c{1} - %m%n")));


            // With help requested, only the usage text is printed. No form is created and nothing
            // else starts.
            if (ConfigAndSettings.help)
            {
                jc.usage();
            }
            else
            {
                // Logged at error level, so it is emitted even when only errors are enabled.
                log.error("LanneRio " + ConfigAndSettings.dVersion + " started!");
                log.info(args.length + " Parameters: " + (args.length == 0 ? "" : Util.stringArrayToString(args)));


                // Loaded before the form is built, so stored credentials are available for the
                // auto-login check below.
                ConfigAndSettings.loadSettings();

                if(!ConfigAndSettings.isService)
                    Util.SetLookAndFeel();

                loginForm = new LoginForm();

                // In service mode the form exists but stays hidden, and login proceeds only
                // through autoLogin.
                if (!ConfigAndSettings.isService)
                    loginForm.setVisible(true);

                // Auto-login needs a non-null username and a non-empty password. Otherwise a
                // visible form waits for manual input.
                if (ConfigAndSettings.strUsername != null && ConfigAndSettings.strUserPassword!=null
                        && !"".equals(ConfigAndSettings.strUserPassword))
                {
                    ConfigAndSettings.boolRememberPassword=true;


                    loginForm.autoLogin(ConfigAndSettings.strUsername,ConfigAndSettings.strUserPassword);
                }
            }
        }
      });
      
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnLogin;
    /**
     * Copied into boolRememberPassword only after a successful login.
     */
    private javax.swing.JCheckBox cbRemember;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel jlFilemailImg1;
    /**
     * Its text both labels the link and records whether the last login failed on credentials.
     */
    private javax.swing.JLabel jlLink;
    private javax.swing.JLabel jlLoading;
    private javax.swing.JPasswordField jpPassword;
    private javax.swing.JTextField jtfEmail;
    // End of variables declaration//GEN-END:variables

}
