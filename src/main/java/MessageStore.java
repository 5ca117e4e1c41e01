/*
 * Runs one POP3 fetch on its own worker thread, which the constructor starts. The thread connects,
 * opens INBOX, and writes an HTML report into the shared buffer `outs`. The order is fixed: `open`
 * writes the page head and connects, `dumpAll` adds a header block for each message, plus its body
 * text when asked, and `close` releases the server objects and writes the page end. Before each
 * message, a separate progress page goes to the parent with `completed` false. At the end, the
 * whole buffer goes back with `completed` true. If connecting fails before `folder` is set, the
 * report holds only the head, the error and the end.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

/**
 * <p>Messages retrieval engine.</p>
 */
public class MessageStore implements Runnable {
  // parent injection
  private GetMailApp parent;

  // parameters
  private String popServer;
  private String username;
  private String password;
  private boolean showContents;

  // output string
  public StringBuffer outs = new StringBuffer();

  // your email account service
  private Store store = null;
  /**
   * Stays null until `open` gets the INBOX folder; `dumpAll` and `close` test for null, so a
   * failed connect skips both.
   */
  private Folder folder = null;

  /**
   * <p>class constructor.</p>
   *
   * @param parent parent injection.
   * @param popServer pop3 server host name address.
   * @param username POP3 account authentication username.
   * @param password password.
   * @param showContents show the contents.
   */
  public MessageStore(final GetMailApp parent, String popServer, String username, String password, boolean showContents) {
    // set fields
    this.parent = parent;
    // All fields are set before `start` is called, and `Thread.start` makes these writes visible
    // to `run` on the new thread.
    this.popServer = popServer;
    this.username = username;
    this.password = password;
    this.showContents = showContents;

    // start the worker thread
    new Thread(this).start();
  }

  /**
   * <p>open mail reader.</p>
   */
  private void open() {
    // header
    println("<html><head><title>Email from "+this.popServer+"</title></head><body>");

    try {
       Properties props = System.getProperties();
       // `getDefaultInstance` returns one session shared across the JVM, built from the system
       // properties on first use; later calls get that same session.
       Session session = Session.getDefaultInstance(props, null);
       store = session.getStore("pop3");
       store.connect(popServer, username, password);
       folder = store.getDefaultFolder();
       folder = folder.getFolder("INBOX");
       // Opened read-only, so reading leaves the mailbox unchanged; `close(false)` later expunges
       // nothing.
       folder.open(Folder.READ_ONLY);  // we will just read the messages
    } catch (NoSuchProviderException e) {
       // Errors go into the same buffer as the report, so the user sees them in the pane with the
       // final result.
       println("<h3>Error: No Such Provider Exception while connecting...</h3>");
       println("<pre style='color:red'>"+e.toString()+"</pre>");
    } catch (MessagingException e) {
       println("<h3>Error: Messaging Exception while connecting...</h3>");
       println("<pre style='color:red'>"+e.toString()+"</pre>");
    }
  }

  /**
   * <p>close mail reader.</p>
   */
  private void close() {
    // Each close has its own try, so a failed folder close still lets the store close. Errors are
    // ignored, so the footer is always written.
    try {
      if (folder != null) { folder.close(false); }
    } catch (MessagingException e) { }

    try {
      if (store != null) { store.close(); }
    } catch (MessagingException e) { }

    // footer
    println("</body></html>");
  }

  /**
   * <p>dump all messages.</p>
   *
   * @param showContents show the message contents.
   */
  private void dumpAll(boolean showContents) {
    if (folder == null) { return; }

    try {
      // get list of messages
      Message[] msgs = folder.getMessages();

      // no messages?
      if (msgs == null || msgs.length<=0) {
        println("<html><header></header><body><h3>Receiving completed</h3>");
        println("<div style='color:#800000;font-weight:bold;'>No messages.</div>");
        return;
      }

      // process each message
      int current = 0;
      // `current` counts from 1. With three messages, progress reads "1 of 3", "2 of 3", "3 of 3",
      // and only the last also says rendering has begun.
      for (Message m : msgs) {
        current++;

        // Progress is built in a new buffer, not in `outs`, so the pane shows a status line rather
        // than the partial report. Passing false keeps the Receive button disabled.
        StringBuffer str = new StringBuffer();
        str.append("<html><header></header><body><h3>Receiving message "+current+" of "+msgs.length+"...</h3>");
        str.append(current >= msgs.length ? "<p>Receiving completed. Rendering information...</p>" : "");
        str.append("</body></html>");

        // publish progress
        parent.onGetMessagesCompleted(str, false);

        // display message
        printHeader(m);
        // Contents come after the header block, so each message reads as header then body in the
        // report.
        if (showContents) { printContents(m); }
      }
    } catch (MessagingException e) {
      println("<h3>Error: Messaging Exception while retrieving...</h3>");
      println("<pre style='color:red'>"+e.toString()+"</pre>");
    }
  }

  /**
   * <p>print a newline into buffer.</p>
   *
   * @return used to chain methods.
   */
  private MessageStore println() {
    outs.append("\n");
    return this;
  }

  /**
   * <p>print into buffer.</p>
   *
   * @return used to chain methods.
   */
  private MessageStore print(String str) {
    // A null string prints nothing, so callers need not check.
    outs.append(str != null ? str : "");
    return this;
  }

  /**
   * <p>print a string followed by a newline into buffer.</p>
   *
   * @return used to chain methods.
   */
  private MessageStore println(String str) {
    outs.append((str != null ? str : "")+"\n");
    return this;
  }

  /**
   * <p>escape HTML and print into buffer.</p>
   *
   * @return used to chain methods.
   */
  private MessageStore printEscHtml(String str) {
    if (str == null) { return this; }
    // & is replaced first so the entities added by the later replacements are not escaped again:
    // "a<b&c" becomes "a&lt;b&amp;c". Null input prints nothing.
    outs.append(str
      .replaceAll("&","&amp;")
      .replaceAll("<","&lt;")
      .replaceAll(">","&gt;")
      .replaceAll("\"","&quot;"));
    return this;
  }

  /**
   * <p>print message header.</p>
   *
   * @param message message to print.
   */
  private void printHeader(Message message) {
    try {
      println("<hr />");
      println("<table border='0' bgcolor='#F0F0FF' width='100%'>");

      InternetAddress[] aList = null;
      // The cast assumes the provider returns InternetAddress objects. An address parse error
      // leaves `aList` null, and the From row is left out.
      try { aList = (InternetAddress[])message.getFrom(); } catch (AddressException e) { }

      if (aList != null) {
        int count = 0;
        print("<tr><td style='font-weight:bold' width='120'>&nbsp;From:</td>");
        print("<td style='font-weight:bold'>");
        for (InternetAddress addr : aList) {
          // Pre-incrementing `count` puts "; " before every address but the first: three senders
          // give "a; b; c".
          if (++count > 1) { print("; "); }
          String from = addr.getPersonal();
          if (from == null) {
            printEscHtml(addr.getAddress());
          } else {
            // Name and address are escaped together, so the angle brackets show as text: "Name
            // <addr>" becomes "Name &lt;addr&gt;".
            printEscHtml(from + " <" + addr.getAddress() + ">");
          }
        }
        println("</td></tr>");
      }

      if (message.getSubject() != null) {
        print("<tr><td style='font-weight:bold'>&nbsp;Subject:</td>");
        print("<td style='font-weight:bold'>");
        printEscHtml(message.getSubject());
        println("</td></tr>");
      }

      aList = null;
      // `aList` was reset above, so a failed To lookup cannot reuse the From list.
      try { aList = (InternetAddress[])message.getRecipients(Message.RecipientType.TO); } catch (AddressException e) { }

      if (aList != null) {
        int count = 0;
        print("<tr><td style='font-weight:bold'>&nbsp;To:</td>");
        print("<td>");
        for (InternetAddress addr : aList) {
          if (++count > 1) { print("; "); }
          String to = addr.getPersonal();
          if (to == null) {
            printEscHtml(addr.getAddress());
          } else {
            printEscHtml(to + " <" + addr.getAddress() + ">");
          }
        }
        println("</td></tr>");
      }

      Date sent = message.getSentDate();
      if (sent != null) {
        print("<tr><td style='font-weight:bold'>&nbsp;Sent:</td><td>");
        printEscHtml(sent.toString());
        println("</td></tr>");
      }

      String contentType = message.getContentType();
      if (contentType != null) {
        print("<tr><td style='font-weight:bold'>&nbsp;Content Type:</td>");
        print("<td><code>");
        printEscHtml(contentType);
        println("</code></td></tr>");
      }

      // Only multipart messages list parts; any other content type adds no attachment rows.
      if (message.getContent() instanceof MimeMultipart) {
        MimeMultipart content = (MimeMultipart)message.getContent();

        for (int i=0; i<content.getCount(); i++) {
          BodyPart bodyPart = content.getBodyPart(i);
          String disposition = bodyPart.getDisposition();

          // Parts with no disposition, such as plain body text, get no row. Other values besides
          // inline and attachment are also passed over.
          if (disposition == null) { continue; }

          if (disposition.equalsIgnoreCase(BodyPart.INLINE)) {
            print("<tr><td style='font-weight:bold'>&nbsp;Attachment:</td>");
            print("<td>Inline: <code>");
            printEscHtml(bodyPart.getContentType());
            println("</code></td></tr>");
          } else if (disposition.equalsIgnoreCase(BodyPart.ATTACHMENT)) {
            print("<tr><td style='font-weight:bold'>&nbsp;Attachment:</td>");
            print("<td>File: <code>");
            // `getFileName` can return null, which `printEscHtml` turns into an empty cell.
            printEscHtml(bodyPart.getFileName());
            println("</code></td></tr>");
          }

        }
      }
      println("</table>");
    } catch (MessagingException e) {
      // The table is closed before the error text, so the error shows below the partial header
      // table.
      println("</table>");
      println("<hr />");
      println("<h3>Error: Messaging Exception while displaying header...</h3>");
      println("<pre style='color:red'>"+e.toString()+"</pre>");
    } catch (IOException e) {
      println("</table>");
      println("<hr />");
      println("<h3>Error: I/O Exception while displaying header...</h3>");
      println("<pre style='color:red'>"+e.toString()+"</pre>");
    }
  }

  /**
   * <p>print message contents.</p>
   *
   * @param message message to print.
   */
  private void printContents(Message message) {
    try {
      println("<hr />");
      print("<table border='0' bgcolor='#FFFFF0' width='100%'>"
        + "<tr><td style='font-size:18;font-weight:bold'>Message Content</td></tr>"
        + "<tr><td><pre>");
      InputStream inputStream = message.getInputStream();
      // The reader, and with it the message stream, is closed on the normal and the error path.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
        String str = reader.readLine();
        while (str != null) {
          // Each line is escaped and then ended with a newline, so the `pre` block keeps the
          // original line breaks without the text being read as markup.
          printEscHtml(str).println();
          str = reader.readLine();
        }
      }
      println("</pre></td></tr></table>");
    } catch (MessagingException e) {
      // The open `pre`, cell and table are closed before the error, so later messages still render
      // outside this table.
      println("</pre></td></tr></table>");
      println("<h3>Error: Messaging Exception while displaying contents...</h3>");
      println("<pre style='color:red'>"+e.toString()+"</pre>");
    } catch (IOException e) {
      println("</pre></td></tr></table>");
      println("<h3>Error: I/O Exception while displaying contents...</h3>");
      println("<pre style='color:red'>"+e.toString()+"</pre>");
    }
  }

  /**
   * <p>process messages.</p>
   */
  @Override
  public void run() {
    open();
    dumpAll(showContents);
    // `close` writes the footer, so it must run before the final callback hands `outs` to the
    // window.
    close();

    // send the callback
    parent.onGetMessagesCompleted(outs, true);
  }
}
