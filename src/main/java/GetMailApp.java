import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalBorders;

/**
 * <p>Main app window for receiving messages from POP3 server.</p>
 */
public class GetMailApp extends JFrame implements ActionListener {
  private static final long serialVersionUID = -5231008427555021088L;

  // app title caption
  private static final String appTitle = "IP1-6.2: POP3 Get Mail";

  // receive button
  private JButton buttonReceive;

  // user credentials
  private JLabel labelServer;
  private JTextField fieldServer;
  private JLabel labelUsername;
  private JTextField fieldUsername;
  private JLabel labelPassword;
  private JTextField fieldPassword;
  private JScrollPane messageScrollPane;
  private JEditorPane messageContents;
  private JCheckBox showContents;

  /**
   * class constructor.
   */
  public GetMailApp() {
    // set app caption
    super(appTitle);

    // default close operation (halt)
    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
  
    // set form event handler for window closing
    addWindowListener(new WindowAdapter() {
      // Exits the VM as soon as the window starts closing, which also ends a receive thread that
      // is still running.
      public void windowClosing(WindowEvent evt) { formWindowClosing(evt); }
    });

    // button
    buttonReceive = new JButton();

    // user credentials
    labelServer = new JLabel("POP3 Server:");
    fieldServer = new JTextField();
    labelUsername = new JLabel("Username:");
    fieldUsername = new JTextField();
    labelPassword = new JLabel("Password:");
    fieldPassword = new JTextField();

    // contents checkbox
    showContents = new JCheckBox("Contents");

    // message contents
    messageContents = new JEditorPane();
    messageContents.setEditable(false);
    messageScrollPane = new JScrollPane();
    messageScrollPane.setViewportView(messageContents);

    // button properties
    buttonReceive.setText("Receive");
    buttonReceive.addActionListener(this);

    // contents checkbox properties
    showContents.setSelected(false);

    // fonts
    Font btnFont, textFont, monoFont;
    btnFont = new Font("SansSerif", Font.BOLD, 12);
    textFont = new Font("SansSerif", Font.PLAIN, 12);
    monoFont = new Font("Monospaced", Font.PLAIN, 14);

    buttonReceive.setFont(btnFont);    //set button font
    labelServer.setFont(textFont);
    labelUsername.setFont(textFont);
    labelPassword.setFont(textFont);
    fieldServer.setFont(textFont);
    fieldUsername.setFont(textFont);
    fieldPassword.setFont(textFont);
    messageContents.setFont(monoFont); //set contents font

    messageContents.setBackground(new Color(0xFF,0xFF,0xF0));

    // authentication pane
    JPanel authenticationPane = new JPanel();
    authenticationPane.setBorder(new MetalBorders.Flush3DBorder());

    // define form layout
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);

    layout.setAutoCreateContainerGaps(true);
    layout.setAutoCreateGaps(true);

    // authentication + contents layout
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
              .addComponent(labelServer)
              .addGap(5)
              .addComponent(fieldServer, 120, 120, 2000)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(labelUsername)
              .addGap(5)
              .addComponent(fieldUsername)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(labelPassword)
              .addGap(5)
              .addComponent(fieldPassword)
              .addGap(25)
              .addComponent(buttonReceive)
              .addGap(5)
              .addComponent(showContents)
            )
            .addComponent(messageScrollPane)
          )
        )
      );

    // authentication vertical
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(labelServer)
            .addComponent(fieldServer, GroupLayout.Alignment.CENTER, 25, 25, 25)
            .addComponent(labelUsername)
            .addComponent(fieldUsername, GroupLayout.Alignment.CENTER, 25, 25, 25)
            .addComponent(labelPassword)
            .addComponent(fieldPassword, GroupLayout.Alignment.CENTER, 25, 25, 25)
            .addComponent(buttonReceive, GroupLayout.Alignment.CENTER, 25, 25, 25)
            .addComponent(showContents)
          )
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(messageScrollPane)
        )
      );

    // pack
    pack();

    // set window size and location
    Dimension windowSize = new Dimension(1024,600);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    // Clamps the 1024x600 default to the screen and keeps 40 pixels free at the bottom. On a
    // 1366x768 screen the window stays 1024x600, since 600 <= 728.
    windowSize.width = Math.min(windowSize.width,screenSize.width);
    windowSize.height = Math.min(windowSize.height,screenSize.height-40);

    // The window is centred in the reduced area. On a 1366x768 screen the top-left corner is
    // ((1366-1024)/2, (768-40-600)/2) = (171, 64).
    setSize(windowSize);
    setMinimumSize(new Dimension(700,500));
    setLocation(
      (screenSize.width-windowSize.width)/2,
      (screenSize.height-40-windowSize.height)/2);

    // set content foreground
    messageContents.setForeground(Color.BLUE);

    // set content text
    messageContents.setText(
      "\n" +
 "  To get messages from POP3 server:\n" +
 "\n" + 
 "    1) Enter server's hostname or IP address\n" + 
 "    2) Enter your credentials\n" +
 "    3) Click 'Receive'.\n" +
 "\n" +
 "  By default, messages' contents is not displayed.\n" +
 "  To display the contents, turn on the 'Contents' check-box.\n");

    // initial cursor position
    fieldServer.requestFocus();
  }

	/**
   * window closing event handler.
   *
	 * @param evt used to identify the specific window closing event.
	 **/
	private void formWindowClosing(WindowEvent evt) {
    // close the app's window
    System.exit(0);
	}

  /**
   * <p>action event handler.</p>
   * <p>called from Receive button click.</p>
   *
	 * @param evt used to identify the specific action event.
	 **/
  @Override
	public void actionPerformed(ActionEvent evt) {
    // Nothing happens unless the server and username are filled in. An empty password is still
    // sent.
    if (fieldServer.getText().isEmpty() || fieldUsername.getText().isEmpty()) { return; }

    // clear previous
    messageContents.setContentType("text/html");
    // The content type must switch to HTML before setText. Otherwise the markup would show as
    // plain text, like the initial instructions do.
    messageContents.setText("<html><head></head><body><h3>Receiving...</h3></body></html>");

    // disable the button
    buttonReceive.setEnabled(false);

    // create store service
    new MessageStore(this,
      fieldServer.getText(),
      fieldUsername.getText(),
      fieldPassword.getText(),
      showContents.isSelected());
  }

  /**
   * <p>get messages completed callback.</p>
   *
   * @param outs output string.
   * @param completed true for the final result, false for a progress update.
   */
  public void onGetMessagesCompleted(StringBuffer outs, boolean completed) {
    final String str = outs.toString();

    // This is called from the receive thread, once for each progress update and once for the final
    // result. The text is copied with toString before queueing, and the pane and button are
    // touched only on the event thread. The button comes back only with the final result.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        messageContents.setContentType("text/html");
        messageContents.setText(str);
        buttonReceive.setEnabled(completed);
      }
    });
  }

  /**
   * <p>application entry point.</p>
   */
  public static void main(String[] args) {
    // Builds and shows the window on the event dispatch thread, as Swing requires.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        new GetMailApp().setVisible(true);
      }
    });
  }
}
