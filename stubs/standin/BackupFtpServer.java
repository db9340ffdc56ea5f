// Stand-in for the backup server ftp.backup.example, which can't be had here: Apache FtpServer on
// 127.0.0.1:21 with the user and password the app names and a writable home that holds
// /MangaSpanish/. The hosts file stubs/hosts points the name at it.
package standin;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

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

        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    /** How many logins the server has taken so far. */
    public static int logins() {
        return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalLoginNumber();
    }
}
