/*
 * Tests the mail window end to end against a GreenMail POP3 server running on a dynamic loopback
 * port. start launches the server, points mail.pop3.port at it, runs GetMailApp.main and picks out
 * the visible frame's fields, button, checkbox and editor pane. All tests share these static
 * handles and alice's mailbox, so they depend on the @Order sequence: start page, then delivery
 * and receipt, then failures and an empty mailbox, then exit on close. receive sets the inputs and
 * clicks on the event thread, then polls the pane until the progress text is gone.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * <p>Drives the window that GetMailApp.main opens against a GreenMail POP3 server on loopback.</p>
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GetMailAppTest {
  private static GreenMail greenMail;
  private static GreenMailUser alice;
  private static GetMailApp frame;
  /**
   * receive uses index 0 as server, 1 as user and 2 as password, so this relies on the content
   * pane's component order.
   */
  private static final List<JTextField> fields = new ArrayList<>();
  private static JButton receive;
  private static JCheckBox contents;
  private static JEditorPane pane;

  @BeforeAll
  static void start() throws Exception {
    greenMail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
    greenMail.start();
    alice = greenMail.setUser("alice@localhost", "alice", "secret");
    greenMail.setUser("bob@localhost", "bob", "secret");
    // The port is known only after start, and it must be set before main so the window can reach
    // this server.
    System.setProperty("mail.pop3.port", String.valueOf(greenMail.getPop3().getPort()));

    GetMailApp.main(new String[0]);
    // Queued on the event thread, so it runs after any GUI work that main has already posted
    // there.
    SwingUtilities.invokeAndWait(() -> {
      // If several frames are visible, the last one wins; the cast fails if that frame is not a
      // GetMailApp.
      for (Frame f : Frame.getFrames()) { if (f.isVisible()) { frame = (GetMailApp)f; } }
      for (Component c : frame.getContentPane().getComponents()) {
        if (c instanceof JTextField) { fields.add((JTextField)c); }
        if (c instanceof JButton) { receive = (JButton)c; }
        if (c instanceof JCheckBox) { contents = (JCheckBox)c; }
        // The editor pane is the view inside the scroll pane's viewport.
        if (c instanceof JScrollPane) { pane = (JEditorPane)((JScrollPane)c).getViewport().getView(); }
      }
    });
  }

  @AfterAll
  static void stop() {
    greenMail.stop();
  }

  // fills the fields, clicks Receive and returns the shown text once the final page is in
  private static String receive(String server, String user, String password, boolean body) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      fields.get(0).setText(server);
      fields.get(1).setText(user);
      fields.get(2).setText(password);
      contents.setSelected(body);
      receive.doClick();
    });
    // the pane shows "Receiving..." and then "Receiving message N of M..." until the final page
    for (int i = 0; i < 200; i++) {
      String text = shown();
      // Any page without either progress marker counts as final, including error pages and "No
      // messages.".
      if (!text.contains("Receiving...") && !text.contains("Receiving message")) { return text; }
      Thread.sleep(100);
    }
    throw new AssertionError("no final page");
  }

  // the text that the pane shows
  private static String shown() throws Exception {
    // A one-element array lets the event-thread lambda hand its result back.
    String[] shown = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      Document doc = pane.getDocument();
      // With the range 0 to getLength the exception should not arise; if it did, null would be
      // returned.
      try { shown[0] = doc.getText(0, doc.getLength()); } catch (BadLocationException e) { }
    });
    return shown[0];
  }

  private static void deliverTwoMessages() throws Exception {
    Session session = Session.getInstance(new Properties());
    MimeMessage first = new MimeMessage(session);
    // The name contains <, & and >, so finding it verbatim in the pane shows that the text was
    // escaped rather than read as markup.
    first.setFrom(new InternetAddress("carol@localhost", "Carol <&> Co"));
    // Two recipients, which the page is expected to join as "alice@localhost; dave@localhost".
    first.setRecipients(Message.RecipientType.TO, "alice@localhost, dave@localhost");
    first.setSubject("Q&A <today>");
    first.setSentDate(new Date());
    first.setText("first body <b>line</b>\nsecond & last line");
    alice.deliver(first);

    MimeMessage second = new MimeMessage(session);
    second.setFrom(new InternetAddress("erin@localhost"));
    second.setRecipients(Message.RecipientType.TO, "alice@localhost");
    second.setSubject("With files");
    // There are three parts: a plain body, an inline part shown as "Inline: text/plain", and an
    // attachment shown as "File: notes.txt".
    MimeMultipart multipart = new MimeMultipart();
    MimeBodyPart text = new MimeBodyPart();
    text.setText("see the files");
    multipart.addBodyPart(text);
    MimeBodyPart inline = new MimeBodyPart();
    inline.setText("inline note");
    inline.setDisposition(Part.INLINE);
    multipart.addBodyPart(inline);
    MimeBodyPart file = new MimeBodyPart();
    file.setText("file data");
    file.setFileName("notes.txt");
    file.setDisposition(Part.ATTACHMENT);
    multipart.addBodyPart(file);
    second.setContent(multipart);
    alice.deliver(second);
  }

  @Test
  @Order(1)
  void startShowsTitleAndInstructions() throws Exception {
    assertEquals("IP1-6.2: POP3 Get Mail", frame.getTitle());
    assertTrue(shown().contains("To get messages from POP3 server:"));
  }

  @Test
  @Order(2)
  void receivesEscapedHeadersAndBodyOnlyWithContents() throws Exception {
    deliverTwoMessages();

    // With the box cleared, headers and part listings appear but no "Message Content" section.
    String headers = receive("127.0.0.1", "alice", "secret", false);
    assertTrue(headers.contains("Carol <&> Co <carol@localhost>"), headers);
    assertTrue(headers.contains("Q&A <today>"), headers);
    assertTrue(headers.contains("alice@localhost; dave@localhost"), headers);
    assertTrue(headers.contains("Sent:"), headers);
    assertTrue(headers.contains("text/plain"), headers);
    assertTrue(headers.contains("With files"), headers);
    assertTrue(headers.contains("multipart/mixed"), headers);
    assertTrue(headers.contains("Inline: text/plain"), headers);
    assertTrue(headers.contains("File: notes.txt"), headers);
    assertFalse(headers.contains("Message Content"), headers);
    assertFalse(headers.contains("first body"), headers);

    // The same messages are expected again, so the first receive must have left them on the
    // server.
    String withBody = receive("127.0.0.1", "alice", "secret", true);
    assertTrue(withBody.contains("Message Content"), withBody);
    assertTrue(withBody.contains("first body <b>line</b>\nsecond & last line"), withBody);
    assertTrue(withBody.contains("file data"), withBody);
  }

  @Test
  @Order(3)
  void errorsAndEmptyCases() throws Exception {
    // The wrong password should produce the connect error with the authentication exception name.
    String wrong = receive("127.0.0.1", "alice", "wrong", false);
    assertTrue(wrong.contains("Error: Messaging Exception while connecting..."), wrong);
    assertTrue(wrong.contains("AuthenticationFailedException"), wrong);

    // bob exists but was never sent mail.
    assertTrue(receive("127.0.0.1", "bob", "secret", false).contains("No messages."));

    // With an empty user name the click must leave the pane unchanged; this is checked straight
    // after the click.
    String before = shown();
    SwingUtilities.invokeAndWait(() -> {
      fields.get(1).setText("");
      receive.doClick();
    });
    assertEquals(before, shown());
  }

  @Test
  @Order(4)
  @SuppressWarnings("removal")
  void closingTheWindowExits() {
    // Allows every permission but turns System.exit into an exception that carries the exit
    // status.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission perm) { }
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      SecurityException exit = assertThrows(SecurityException.class,
        () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
      assertEquals("exit 0", exit.getMessage());
    } finally {
      // Cleared in finally so later code in the same JVM can still exit normally.
      System.setSecurityManager(null);
    }
  }
}
