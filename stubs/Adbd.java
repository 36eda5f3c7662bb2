/*
 * A stand-in for the projector's adbd, for running and testing the launcher off the device. Run as
 * `java stubs/Adbd.java [deviceDir]` (default target/device). It listens on localhost:5555 and
 * speaks the part of the ADB protocol that dadb uses: the CNXN/AUTH handshake, accepting any key
 * (new keys are added to <deviceDir>/adb_keys, as if the user had tapped allow), and shell streams,
 * v2 (stdout, stderr, exit packets) or plain. Each command runs with sh -c in the device folder,
 * with absolute /sys, /dev and /vendor paths pointed into it and <deviceDir>/bin first on PATH,
 * where small scripts play getprop, setprop, settings and su, and record calls to the other device
 * tools in <deviceDir>/log. Every command received is printed to stdout, one line each; its own
 * notes go to stderr.
 */

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;

final class Adbd {

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int VERSION = 0x01000000, MAXDATA = 256 * 1024;
    // dadb fails the connect when the banner has no features= entry
    static final String BANNER = "device::ro.product.name=bravabex_stub;ro.product.model=adbd stand-in;"
            + "ro.product.device=stub;features=shell_v2,cmd";

    // absolute /sys/, /dev/ and /vendor/ at the start of a path; /dev/null and friends stay
    static final Pattern DEVICE_PATH =
            Pattern.compile("(^|[\\s'\"<>=])/(sys|vendor|dev(?!/(null|zero|u?random)\\b))/");

    // property values the launcher reads, written only when missing
    static final String[][] PROPS = {
            {"persist.sys.htp.ntc_temp", "60"},
            {"persist.sys.automatic.focus", "false"},
            {"persist.sys.mirrorMode", "1"},
            {"persist.sys.automatic.keystone", "false"},
            {"persist.vendor.hwc.keystone", "0,0,1919,0,1919,1079,0,1079"},
    };

    static File dir;
    static String path;

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "target/device").getAbsoluteFile();
        if (!dir.getPath().matches("[\\w./+-]+"))
            System.err.println("adbd: warning: commands get " + dir + " pasted in unquoted");
        seed();
        path = new File(dir, "bin") + File.pathSeparator + System.getenv().getOrDefault("PATH", "/usr/bin:/bin");
        try (ServerSocket server = new ServerSocket(5555, 50, InetAddress.getLoopbackAddress())) {
            System.err.println("adbd: listening on " + server.getLocalSocketAddress() + ", device folder " + dir);
            while (true) {
                Socket s = server.accept();
                new Thread(new Connection(s)::run, "adbd " + s.getPort()).start();
            }
        }
    }

    // the folders and files of a fresh device, and the tool scripts, rewritten at each start
    static void seed() throws IOException {
        for (String d : new String[]{"sys/class/input/input9", "sys/devices/platform/fan_pwm",
                "sys/devices/platform/backlight/aml_bl/bl0", "dev/input", "vendor/bin", "bin", "props",
                "settings/secure"})
            new File(dir, d).mkdirs();
        for (String[] p : PROPS) keep("props/" + p[0], p[1]);
        keep("sys/class/input/input9/sensordata", "(0, 0, -1000)");
        String d = "'" + dir.getPath().replace("'", "'\\''") + "'";
        script("bin/getprop", "P=" + d + "/props\n"
                + "if [ $# -eq 0 ]; then\n"
                + "  for f in \"$P\"/*; do [ -f \"$f\" ] && printf '[%s]: [%s]\\n' \"${f##*/}\" \"$(cat \"$f\")\"; done\n"
                + "elif [ -f \"$P/$1\" ]; then cat \"$P/$1\"; echo\n"
                + "else printf '%s\\n' \"$2\"; fi");
        script("bin/setprop", "[ $# -eq 2 ] || { echo 'usage: setprop NAME VALUE' >&2; exit 1; }\n"
                + "printf '%s' \"$2\" > " + d + "/props/\"$1\"");
        script("bin/settings", "S=" + d + "/settings\n"
                + "case \"$1\" in\n"
                + "get) if [ -f \"$S/$2/$3\" ]; then cat \"$S/$2/$3\"; echo; else echo null; fi ;;\n"
                + "put) mkdir -p \"$S/$2\" && printf '%s' \"$4\" > \"$S/$2/$3\" ;;\n"
                + "delete) rm -f \"$S/$2/$3\" ;;\n"
                + "*) echo 'usage: settings get|put|delete NAMESPACE NAME [VALUE]' >&2; exit 1 ;;\n"
                + "esac");
        // already root here: drop the uid and run the rest
        script("bin/su", "case \"$1\" in [0-9]*|root|shell|system) shift ;; esac\n"
                + "[ $# -gt 0 ] || set -- sh\nexec \"$@\"");
        for (String t : new String[]{"cmd", "am", "appops", "input", "sendevent"})
            script("bin/" + t, "printf '%s\\n' \"" + t + " $*\" >> " + d + "/log");
        script("vendor/bin/meson_display_client",
                "printf '%s\\n' \"/vendor/bin/meson_display_client $*\" >> " + d + "/log");
    }

    static void keep(String name, String value) throws IOException {
        File f = new File(dir, name);
        if (!f.exists()) Files.writeString(f.toPath(), value);
    }

    static void script(String name, String body) throws IOException {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), "#!/bin/sh\n" + body + "\n");
        f.setExecutable(true);
    }

    // points the device's absolute paths into the device folder
    static String rewrite(String command) {
        return DEVICE_PATH.matcher(command).replaceAll(m ->
                Matcher.quoteReplacement(m.group(1) + dir.getPath() + "/" + m.group(2) + "/"));
    }

    // true when the signature is the token signed by a key in adb_keys
    static boolean known(byte[] token, byte[] signature) {
        File keys = new File(dir, "adb_keys");
        if (!keys.exists()) return false;
        try {
            for (String line : Files.readAllLines(keys.toPath())) {
                if (line.isBlank()) continue;
                // adb's RSAPublicKey struct: words, n0inv, n[words] and rr[words] little endian, exponent
                ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(line.trim().split("\\s+")[0]))
                        .order(ByteOrder.LITTLE_ENDIAN);
                int words = b.getInt();
                b.getInt();
                byte[] n = new byte[words * 4];
                for (int i = n.length - 1; i >= 0; i--) n[i] = b.get();
                b.position(b.position() + words * 4);
                int e = b.getInt();
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, n), BigInteger.valueOf(e))));
                try {
                    byte[] m = rsa.doFinal(signature);
                    if (m.length >= token.length
                            && Arrays.equals(Arrays.copyOfRange(m, m.length - token.length, m.length), token))
                        return true;
                } catch (Exception wrongKey) { }
            }
        } catch (Exception e) {
            System.err.println("adbd: can't read adb_keys: " + e);
        }
        return false;
    }

    // one client socket: reads messages in turn and runs each shell stream on its own thread
    static final class Connection {
        final Socket socket;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        final byte[] token = new byte[20];
        OutputStream out;
        int maxData = 4096, next = 1;
        boolean online;

        Connection(Socket socket) { this.socket = socket; }

        void run() {
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                byte[] head = new byte[24];
                while (true) {
                    in.readFully(head);
                    ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), len = h.getInt();
                    if (len < 0 || len > 16 << 20) throw new IOException("bad payload length " + len);
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    if (cmd == CNXN) {
                        maxData = Math.max(arg1, 256);
                        challenge();
                    } else if (cmd == AUTH && !online) {
                        auth(arg0, payload);
                    } else if (cmd == OPEN && online) {
                        open(arg0, new String(payload, StandardCharsets.UTF_8).replace("\0", ""));
                    } else if (cmd == OKAY) {
                        Stream s = streams.get(arg1);
                        if (s != null) s.okay.release();
                    } else if (cmd == WRTE) {
                        // stdin is not passed on, only acknowledged
                        if (streams.containsKey(arg1)) send(OKAY, arg1, arg0, null);
                    } else if (cmd == CLSE) {
                        Stream s = streams.remove(arg1);
                        if (s != null) s.close();
                    }
                }
            } catch (IOException gone) {
                // client hung up
            } finally {
                streams.values().forEach(Stream::close);
            }
        }

        void challenge() throws IOException {
            new SecureRandom().nextBytes(token);
            send(AUTH, 1, 0, token);
        }

        // 2: a signed token, 3: a public key, which is always allowed
        void auth(int type, byte[] payload) throws IOException {
            if (type == 2) {
                if (!known(token, payload)) { challenge(); return; }
            } else if (type == 3) {
                String key = new String(payload, StandardCharsets.UTF_8).replace("\0", "").trim();
                Files.writeString(new File(dir, "adb_keys").toPath(), key + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.err.println("adbd: allowed new key " + key.substring(key.lastIndexOf(' ') + 1));
            } else return;
            online = true;
            send(CNXN, VERSION, MAXDATA, BANNER.getBytes(StandardCharsets.UTF_8));
        }

        // "shell,v2,raw:COMMAND" as dadb sends it, or plain "shell:COMMAND"; anything else is refused
        void open(int remote, String service) throws IOException {
            int colon = service.indexOf(':');
            if (!service.startsWith("shell") || colon < 0) {
                System.err.println("adbd: refused service " + service);
                send(CLSE, 0, remote, null);
                return;
            }
            boolean v2 = Arrays.asList(service.substring(0, colon).split(",")).contains("v2");
            String command = service.substring(colon + 1);
            Stream s = new Stream(this, next++, remote, v2);
            streams.put(s.id, s);
            send(OKAY, s.id, remote, null);
            System.out.println(command.replace("\n", "\\n"));
            new Thread(() -> s.run(command), "shell " + s.id).start();
        }

        void send(int cmd, int arg0, int arg1, byte[] payload) throws IOException {
            int len = payload == null ? 0 : payload.length, sum = 0;
            for (int i = 0; i < len; i++) sum += payload[i] & 0xff;
            ByteBuffer b = ByteBuffer.allocate(24 + len).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(cmd).putInt(arg0).putInt(arg1).putInt(len).putInt(sum).putInt(~cmd);
            if (payload != null) b.put(payload);
            synchronized (this) {
                out.write(b.array());
                out.flush();
            }
        }
    }

    // one shell command: its output goes out one WRTE at a time, each waiting for the client's OKAY
    static final class Stream {
        final Connection conn;
        final int id, remote;
        final boolean v2;
        final Semaphore okay = new Semaphore(0);
        volatile boolean closed;
        volatile Process process;

        Stream(Connection conn, int id, int remote, boolean v2) {
            this.conn = conn;
            this.id = id;
            this.remote = remote;
            this.v2 = v2;
        }

        void run(String command) {
            try {
                ProcessBuilder pb = new ProcessBuilder("sh", "-c", rewrite(command)).directory(dir);
                pb.environment().put("PATH", path);
                pb.redirectErrorStream(!v2);
                process = pb.start();
                process.getOutputStream().close();
                if (closed) close();
                Thread err = null;
                if (v2) {
                    InputStream e = process.getErrorStream();
                    err = new Thread(() -> pump(e, 2));
                    err.start();
                }
                pump(process.getInputStream(), 1);
                if (err != null) err.join();
                int code = process.waitFor();
                if (v2) write(3, new byte[]{(byte) code}, 1);
            } catch (Exception e) {
                try {
                    byte[] msg = ("adbd: " + e + "\n").getBytes(StandardCharsets.UTF_8);
                    write(2, msg, msg.length);
                    if (v2) write(3, new byte[]{(byte) 127}, 1);
                } catch (Exception ignored) { }
            } finally {
                if (conn.streams.remove(id) != null) {
                    closed = true;
                    try { conn.send(CLSE, id, remote, null); } catch (IOException ignored) { }
                }
            }
        }

        void pump(InputStream in, int kind) {
            byte[] buf = new byte[Math.min(conn.maxData - 5, 64 * 1024)];
            try (in) {
                for (int n; (n = in.read(buf)) > 0; ) write(kind, buf, n);
            } catch (Exception e) {
                // stream closed by the client: the command is killed
            }
        }

        synchronized void write(int kind, byte[] data, int n) throws IOException, InterruptedException {
            if (closed) throw new IOException("closed");
            byte[] p;
            if (v2) {
                p = ByteBuffer.allocate(5 + n).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) kind).putInt(n).put(data, 0, n).array();
            } else {
                p = Arrays.copyOf(data, n);
            }
            conn.send(WRTE, id, remote, p);
            okay.acquire();
            if (closed) throw new IOException("closed");
        }

        void close() {
            closed = true;
            okay.release();
            Process p = process;
            if (p != null) {
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();
            }
        }
    }
}
