package com.garmedor.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.SaveAs;
import com.garmedor.internal.ui.CompareEditor;
import com.garmedor.internal.ui.CompareEditorInput;
import com.garmedor.internal.ui.CompareFixture;
import com.garmedor.script.Role;
import com.garmedor.text.TextDoc;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Remote sides of a comparison, on an FTP server that the test runs on 127.0.0.1.
 */
public class FtpResourceUiTest {

    @Rule
    public CompareFixture fixture = new CompareFixture();

    private Path home;
    private Path local;
    private FtpServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        home = fixture.newFolder("home").toPath();
        local = Files.writeString(fixture.newFile("local.txt").toPath(), "one\ntwo\n");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aRemoteSideLoadsInTheBackground() throws Exception {
        // with a byte order mark, which is not part of the text
        Files.writeString(home.resolve("remote.txt"), "\uFEFFone\nthree\n");

        TextDeltaView view = open(local.toString(), uri("remote.txt"));

        assertEquals(TextMsg.TextDoc_loadingRemote, shown(view));
        waitFor(() -> shown(view).equals("one\nthree\n"));
        CompareFixture.settle();
        assertEquals(1, view.getDeltas().stream().filter(delta -> !delta.isSame()).count());
    }

    @Test
    public void aMissingRemoteFileShowsTheServersReply() throws Exception {
        List<String> alerts = new ArrayList<>();
        CompareFixture.whenOpen(MessageDialog.class, dialog -> {
            CompareFixture.all(dialog.getShell()).stream().filter(Label.class::isInstance)
                    .forEach(label -> alerts.add(((Label) label).getText()));
            dialog.close();
        });

        TextDeltaView view = open(local.toString(), uri("missing.txt"));

        waitFor(() -> !alerts.isEmpty());
        assertTrue(alerts.toString(), alerts.contains(uri("missing.txt") + ": 550 /missing.txt: No such file or directory."));
        assertEquals("", shown(view));
    }

    @Test
    public void saveAsRemoteWritesTheFileTheUserEnters() throws Exception {
        TextDeltaView view = open(local.toString(), local.toString());
        TextDoc doc = (TextDoc) view.doc(Role.ONE);
        String target = uri("saved.txt");
        CompareFixture.whenOpen(InputDialog.class, dialog -> {
            CompareFixture.all(dialog.getShell()).stream().filter(Text.class::isInstance)
                    .forEach(text -> ((Text) text).setText(target));
            CompareFixture.pressDefault(dialog);
        });

        assertTrue(doc.doSaveAs(SaveAs.REMOTE));

        assertEquals("one\ntwo\n", Files.readString(home.resolve("saved.txt")));
        assertEquals(target, doc.uriInfo().uri());
    }

    @Test
    public void aSaveWhoseConnectionFailsReportsTheServersError() throws Exception {
        Files.writeString(home.resolve("remote.txt"), "one\n");
        TextDeltaView view = open(local.toString(), uri("remote.txt"));
        waitFor(() -> shown(view).equals("one\n"));
        view.viewer(Role.ONE).getTextWidget().replaceTextRange(0, 0, "x");
        CompareFixture.settle();
        List<String> shownTexts = new ArrayList<>();
        // the first dialog that opens: the error, or (wrongly) Save As, which is cancelled
        CompareFixture.whenOpen(Dialog.class, dialog -> {
            CompareFixture.all(dialog.getShell()).stream().filter(Label.class::isInstance)
                    .forEach(label -> shownTexts.add(((Label) label).getText()));
            dialog.getShell().close();
        });
        PrefUtil.getGlobalPrefs().setValue(PrefKey.R_EXPLICIT_MODE.toString(), true);
        try {
            CompareFixture.page().getActiveEditor().doSave(new NullProgressMonitor());
        } finally {
            PrefUtil.getGlobalPrefs().setToDefault(PrefKey.R_EXPLICIT_MODE.toString());
        }
        assertTrue(shownTexts.toString(), shownTexts.stream().anyMatch(t -> t.startsWith("431 Service is unavailable.")));
        assertEquals("one\n", Files.readString(home.resolve("remote.txt")));
    }

    private String uri(String file) {
        return "ftp://tester:secret@127.0.0.1:" + port + "/" + file;
    }

    private static TextDeltaView open(String... uris) throws Exception {
        return (TextDeltaView) CompareFixture.page().openEditor(new CompareEditorInput(uris), CompareEditor.ID)
                .getAdapter(DeltaView.class);
    }

    /** The text the pane of the remote side shows. */
    private static String shown(TextDeltaView view) {
        return view.viewer(Role.ONE).getTextWidget().getText();
    }

    /** Runs the event loop until {@code condition} holds; fails after ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }
}
