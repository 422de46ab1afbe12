package com.garmedor.vfs;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.IResourceDialog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;

/**
 * Creates the resources of files on FTP servers, named by URIs
 * {@code ftp://[user[:password]@]host[:port]/path} (anonymous without a user). Every load and save
 * opens a connection of its own, set by the remote preferences: passive or active mode, explicit
 * FTPS, and whether the path starts at the user's directory or at the server's root.
 */
public class FtpResourceFactory implements IResourceFactory {

    /** The id the documents find the factory by (see {@link com.garmedor.resources.ResourceFactory}). */
    public static final String ID = "com.garmedor.vfs.vfsResourceFactory";

    /** The scheme of the URIs the factory serves. */
    public static final String SCHEME = "ftp://";

    /**
     * One command on a logged-in connection, given the path of the file on the server.
     */
    interface Command {
        /** False when the server refused the command. */
        boolean run(FTPClient client, String path) throws IOException;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isCaseSensitive() {
        return true;
    }

    @Override
    public boolean resourceExists(UriInfo uriInfo) {
        boolean[] exists = { true };
        try {
            run(uriInfo.uri(), (client, path) -> {
                exists[0] = client.listFiles(path).length > 0;
                return true;
            });
        } catch (IOException ex) {
            // A connection that fails is no missing file: the load or save that follows reports it.
        }
        return exists[0];
    }

    /**
     * The resource of {@code uriInfo}, made without connecting: a missing file shows when it is
     * loaded, in the background.
     */
    @Override
    public IResource createResource(UriInfo uriInfo, boolean createMissing) throws IOException {
        toUri(uriInfo.uri());
        return new FtpResource(this, uriInfo.uri());
    }

    /**
     * A window that asks for the URI of the remote file, starting with the document's own when it
     * is remote.
     */
    @Override
    public IResourceDialog createResourceWindow(Role role, boolean load, boolean multi, String roleName,
            IPreferenceStore prefs, UriInfo uriInfo) {
        String start = load && uriInfo.uri().startsWith(SCHEME) ? uriInfo.uri() : "";
        InputDialog dialog = new InputDialog(UiUtil.getActiveWindowShell(),
                NLS.bind("Save {0} to a Remote File", roleName), "URI of the file (ftp://user:password@host/path):",
                start, text -> isFileUri(text) ? null : "Enter an ftp:// URI with a host and the path of a file.");
        return () -> dialog.open() == Window.OK ? uriInfo.cloneUpdateUri(dialog.getValue().trim(), false) : null;
    }

    /**
     * Connects to the server of {@code uri}, logs in and runs {@code command} on the file's path in
     * binary mode.
     *
     * @throws IOException when the URI is not that of a file on an FTP server, the connection or the
     *         login fails, or the server refuses the command (the message is its reply)
     */
    void run(String uri, Command command) throws IOException {
        URI u = toUri(uri);
        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        boolean explicit = prefs.getBoolean(PrefKey.R_EXPLICIT_MODE.toString());
        FTPClient client = explicit ? new FTPSClient(false) : new FTPClient();
        try {
            client.connect(u.getHost(), u.getPort() < 0 ? FTP.DEFAULT_PORT : u.getPort());
            String userInfo = u.getUserInfo() != null ? u.getUserInfo() : "anonymous:anonymous";
            int colon = userInfo.indexOf(':');
            String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
            if (!client.login(user, colon < 0 ? "" : userInfo.substring(colon + 1))) {
                throw new IOException(client.getReplyString().trim());
            }
            if (explicit) {
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            if (prefs.getBoolean(PrefKey.R_PASSIVE_MODE.toString())) {
                client.enterLocalPassiveMode();
            }
            client.setFileType(FTP.BINARY_FILE_TYPE);
            String path = u.getPath();
            if (prefs.getBoolean(PrefKey.R_USER_DIR_IS_ROOT.toString())) {
                path = path.substring(1);
            }
            if (!command.run(client, path)) {
                throw new IOException(client.getReplyString().trim());
            }
            client.logout();
        } finally {
            if (client.isConnected()) {
                client.disconnect();
            }
        }
    }

    private static boolean isFileUri(String uri) {
        try {
            toUri(uri.trim());
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static URI toUri(String uri) throws IOException {
        try {
            URI u = new URI(uri);
            if (uri.startsWith(SCHEME) && u.getHost() != null && u.getPath().length() > 1 && !u.getPath().endsWith("/")) {
                return u;
            }
        } catch (URISyntaxException ex) {
            // told below
        }
        throw new IOException("Not the URI of a file on an FTP server: '" + uri + "'");
    }
}
