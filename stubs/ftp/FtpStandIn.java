/*
 * Stands for the vendor's firmware FTP server (outside the app). Apache FtpServer does the work:
 * anonymous login on 127.0.0.1, a free port, serving {@link #root} laid out as the app reads it:
 * {@code BlackBox/App_Version/version.txt} and {@code BlackBox/<fwprefix>/<firmware>} with its
 * {@code .txt}.
 */
package ftp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FtpStandIn {
    public final File root;
    public final int port;
    private final FtpServer server;

    public FtpStandIn(File root) throws FtpException {
        this.root = root;
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        Listener listener = listenerFactory.createListener();
        serverFactory.addListener("default", listener);
        ConnectionConfigFactory connection = new ConnectionConfigFactory();
        connection.setAnonymousLoginEnabled(true);
        serverFactory.setConnectionConfig(connection.createConnectionConfig());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(root.getAbsolutePath());
        serverFactory.getUserManager().save(anonymous);
        server = serverFactory.createServer();
        server.start();
        port = listener.getPort();
    }

    /** Writes version.txt naming {@code name} at {@code version} for {@code fwprefix}. */
    public void version(String fwprefix, String name, String version) throws IOException {
        write("BlackBox/App_Version/version.txt", "[" + fwprefix + "]\r\nname=" + name + "\r\nver=" + version + "\r\n");
    }

    /** Puts the firmware and its .txt under BlackBox/<fwprefix>/. */
    public void firmware(String fwprefix, String name, byte[] bytes, String txt) throws IOException {
        File fw = new File(root, "BlackBox/" + fwprefix + "/" + name);
        fw.getParentFile().mkdirs();
        Files.write(fw.toPath(), bytes);
        write("BlackBox/" + fwprefix + "/" + name + ".txt", txt);
    }

    private void write(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    public void stop() {
        server.stop();
    }
}
