// Stand-in for the ad server, not the real one: serves stubs/ads/ (skins, zone settings, media)
// and accepts tracking and analytics requests, keeping a list of what it received.
// Run alone with `java stubs/AdServer.java [port]`; tests start it in-process.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer implements Runnable
{
    static final String[] SIGNING_KEYS = {"URL_SIGNING_KEY", "SIGNING_KEY"};

    /** Request lines (and POST bodies) in the order they came. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    final File root;
    final ServerSocket server;
    Thread thread;

    public AdServer(int port, File root) throws Exception
    {
        this.root = root;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    public AdServer start()
    {
        thread = new Thread(this, "AdServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws Exception
    {
        server.close();
        // The port is free once the accepting thread has let go of it.
        thread.join();
    }

    /** The received lines that contain the given text. */
    public List<String> received(String text)
    {
        List<String> result = new ArrayList<String>();
        synchronized (received)
        {
            for (String line : received)
                if (line.contains(text))
                    result.add(line);
        }
        return result;
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
            catch (Exception e)
            {
                // Closed.
            }
        }
    }

    void serve(Socket socket)
    {
        try
        {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            String[] request = head.substring(0, head.indexOf("\r\n")).split(" ");
            String host = header(head, "Host");
            int length = Integer.parseInt(header(head, "Content-Length").isEmpty() ? "0" : header(head, "Content-Length"));
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            received.add(request[0] + " " + request[1] + (body.isEmpty() ? "" : " " + body));

            OutputStream out = socket.getOutputStream();
            answer(out, request[1], host);
            out.flush();
            // Read what the client still sends (HTTPRequest adds four bytes after the body).
            socket.shutdownOutput();
            while (in.read() != -1) ;
        }
        catch (Exception e)
        {
            // The client went away.
        }
        finally
        {
            try { socket.close(); } catch (Exception e) { }
        }
    }

    static String readHead(InputStream in) throws Exception
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1)
        {
            head.write(ch);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
                break;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    static String header(String head, String name)
    {
        for (String line : head.split("\r\n"))
            if (line.toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US) + ":"))
                return line.substring(name.length() + 1).trim();
        return "";
    }

    void answer(OutputStream out, String target, String host) throws Exception
    {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        if (path.equals("/clients/skins/resource_json_iphone.json"))
        {
            reply(out, 200, resourceList(host).getBytes(StandardCharsets.UTF_8), 0);
            return;
        }
        if (path.equals("/clients/index.php"))
        {
            if (!signed("http://" + host + target))
            {
                reply(out, 403, "bad signature".getBytes(StandardCharsets.UTF_8), 0);
                return;
            }
            String zid = parameter(target, "zid");
            if (target.contains("action=adConfig"))
                reply(out, 200, zoneSettings(zid, host).getBytes(StandardCharsets.UTF_8), 0);
            else
                reply(out, 200, "success".getBytes(StandardCharsets.UTF_8), 0);
            return;
        }
        File file = path.startsWith("/clients/") ? new File(root, path.substring("/clients/".length())) : null;
        if (file != null && file.isFile())
            reply(out, 200, Files.readAllBytes(file.toPath()), file.lastModified());
        else if (file == null)
            reply(out, 200, "success".getBytes(StandardCharsets.UTF_8), 0); // an external tracker
        else
            reply(out, 404, "not found".getBytes(StandardCharsets.UTF_8), 0);
    }

    static void reply(OutputStream out, int status, byte[] body, long last_modified) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n" +
            "Content-Length: " + body.length + "\r\n" +
            (last_modified != 0 ? "Last-Modified: " + format.format(new Date(last_modified)) + "\r\n" : "") +
            "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /** The signature is the hex SHA-1 of the url before it, followed by one of the keys. */
    static boolean signed(String url) throws Exception
    {
        int at = url.lastIndexOf("&signature=");
        if (at < 0) return false;
        String signature = url.substring(at + "&signature=".length());
        for (String key : SIGNING_KEYS)
            if (sha1((url.substring(0, at) + key).getBytes(StandardCharsets.UTF_8)).equals(signature))
                return true;
        return false;
    }

    static String parameter(String target, String name)
    {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(target);
        return m.find() ? m.group(1) : "";
    }

    String resourceList(String host)
    {
        StringBuilder json = new StringBuilder("{\"resources\":[");
        String[] files = new File(root, "skins").list();
        java.util.Arrays.sort(files);
        for (String f : files)
        {
            if (!f.endsWith(".png")) continue;
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"key\":\"" + f.substring(0, f.length() - 4) + "\",\"location\":\"http://" + host + "/clients/skins/" + f + "\"}");
        }
        return json.append("]}").toString();
    }

    /**
     * A zone's file with HOST made the request's host and each SHA1:path the hash of that file.
     */
    String zoneSettings(String zid, String host) throws Exception
    {
        File file = new File(root, "zones/" + zid + ".json");
        if (!file.isFile())
            return "[]";
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("HOST", host);
        Matcher m = Pattern.compile("SHA1:([\\w./-]+)").matcher(json);
        StringBuffer result = new StringBuffer();
        while (m.find())
            m.appendReplacement(result, sha1(Files.readAllBytes(new File(root, m.group(1)).toPath())));
        m.appendTail(result);
        return result.toString();
    }

    static String sha1(byte[] data) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        AdServer server = new AdServer(port, new File("stubs/ads")).start();
        System.out.println("Stand-in ad server on 127.0.0.1:" + port + ", serving stubs/ads/");
        while (true)
        {
            Thread.sleep(1000);
            synchronized (server.received)
            {
                for (String line : server.received)
                    System.out.println(line);
                server.received.clear();
            }
        }
    }
}
