// Stand-in for the backup server ftp.backup.example, which can't be had here: Apache FtpServer on
// 127.0.0.1:21 with the user and password the app names and a writable home that holds
// /MangaSpanish/. The hosts file stubs/hosts points the name at it.
package standin;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Arrays;

public class BackupFtpServer {
    public static final String USER = "user@backup.example";
    public static final String PASSWORD = "FTP_PASSWORD";

    private static FtpServer server;

    /** Starts the server once, serving the given home folder; later calls leave it running. */
    public static synchronized void start(File home) throws FtpException {
        if (server != null) return;
        new File(home, "MangaSpanish").mkdirs();

        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassiveAddress("127.0.0.1");
        dataConnection.setPassivePorts("30000-30100");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        listener.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
        // connections a client left open close after half a minute
        listener.setIdleTimeout(30);

        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(100, 100)));

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setMaxLogins(100);
        factory.setConnectionConfig(connections.createConnectionConfig());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }
}
