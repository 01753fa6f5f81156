// Stand-in for the servers the app talks to, written from the app's callers (model/server/*,
// model/parser/*, Uploader/UploadTools, LoginTask, TemplateScreen, TestConnection, DocumentManagerService):
// the SOAP form service (/v1_46/?op=...), the upload API (api.example/api/BlobAccess, PostQueue), the
// blob storage behind it, the attachment hosts, the Google Drive upload and the connection-test hosts.
// It is also the licence server here and always refuses: HasLicense false, CanFill false.
// Run: java stubs/server/FormServer.java [dataDir] [workDir] [address]   (JDK 17 only, listens on <address, default 127.0.0.1>:443,
// and on :8080 for the stage upload API, api-stage.example:8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormServer {
    static final String[] HOSTS = {"mobile.service.example", "mobile.stage.service.example", "api.server.example",
            "api.example", "api-stage.example", "api.stage.example", "storage.example", "media-api.example",
            "drive.google.com", "www.googleapis.com", "api.survey-app.example", "api.forms-service.example", "localhost"};
    static final char[] PASSWORD = "changeit".toCharArray();

    static Path data;
    static Path work;
    static Path received;
    static Element accounts;
    /** device signature ("installKey;mac") -> device number, in registration order */
    static final Map<String, Integer> devices = new LinkedHashMap<>();
    /** received forms in order received: docId, orderId, good (1/0), matched quota ids, time, sender's MacAddress */
    static final List<String[]> forms = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        work = Paths.get(args.length > 1 ? args[1] : "target/server");
        received = work.resolve("received");
        Files.createDirectories(received);
        accounts = read(data.resolve("accounts.xml"));
        for (String line : lines(work.resolve("devices.txt"))) {
            String[] p = line.split("\t");
            devices.put(p[1], Integer.parseInt(p[0]));
        }
        for (String line : lines(work.resolve("forms.txt")))
            forms.add(line.split("\t", -1));

        Path keystore = work.resolve("keystore.p12");
        if (!Files.exists(keystore))
            makeKeystore(keystore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        for (int port : new int[] {443, 8080}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(args.length > 2 ? args[2] : "127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", FormServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("FormServer ready");
    }

    /** Self-signed certificate for every host the app calls plus the hosts named in the shipped forms. */
    static void makeKeystore(Path keystore) throws Exception {
        Set<String> hosts = new LinkedHashSet<>(List.of(HOSTS));
        List<Path> files = new ArrayList<>(List.of(data.resolve("demo.xml")));
        try (var s = Files.list(data.resolve("orders"))) {
            s.forEach(files::add);
        }
        for (Path f : files) {
            Matcher m = Pattern.compile("https?://([A-Za-z0-9.-]+)").matcher(Files.readString(f));
            while (m.find())
                hosts.add(m.group(1));
        }
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String h : hosts)
            san.append(",dns:").append(h);
        File keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toFile();
        Process p = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool", "-genkeypair",
                "-alias", "formserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=FormServer stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
    }

    static void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.startsWith("/v1_46/")) {
                soap(ex, query.get("op"), body);
            } else if (method.equals("GET") && path.equals("/api/BlobAccess")) {
                String guid = query.get("guid");
                String type = query.get("type");
                if (guid == null || type == null || guid.isEmpty() || type.isEmpty())
                    send(ex, 400, "text/plain", "guid and type are required");
                else
                    send(ex, 200, "text/plain", "https://storage.example/blob/" + type + "/" + guid);
            } else if (method.equals("PUT") && path.startsWith("/blob/")) {
                String[] p = path.substring(6).split("/");
                Path dir = received.resolve(p[0]);
                Files.createDirectories(dir);
                Files.write(dir.resolve(p[1]), body);
                send(ex, 200, "text/plain", "");
            } else if (method.equals("POST") && path.equals("/api/PostQueue")) {
                postQueue(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, "application/json", "{}");
            } else if (method.equals("POST") && path.startsWith("/upload/drive/")) {
                String id = "drive-" + System.currentTimeMillis();
                Path dir = received.resolve("drive");
                Files.createDirectories(dir);
                Files.write(dir.resolve(id), body);
                send(ex, 200, "application/json", "{\"kind\":\"drive#file\",\"id\":\"" + id + "\",\"name\":\"" + id
                        + "\",\"mimeType\":\"" + ex.getRequestHeaders().getFirst("Content-Type") + "\"}");
            } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/files/")) {
                Path f = data.resolve("files").resolve(path.substring(7));
                if (!Files.isRegularFile(f))
                    send(ex, 404, "text/plain", "not found");
                else
                    sendFile(ex, f, method.equals("HEAD"));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                send(ex, 200, "text/plain", "FormServer");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- SOAP service

    static void soap(HttpExchange ex, String op, byte[] body) throws Exception {
        Document req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(body));
        Element call = firstElement((Element) req.getElementsByTagName("s:Body").item(0));
        Map<String, String> a = new HashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                a.put(n.getNodeName(), n.getTextContent());

        Document res = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        List<Element> entries = new ArrayList<>();
        int code = 0;
        String message = null;
        synchronized (FormServer.class) {
            Element user = null;
            if (a.containsKey("username")) {
                user = user(a.get("username"), a.get("password"));
                Element company = user == null ? null : company(child(user, "Company"));
                if (user == null) {
                    code = 10;
                    message = "Wrong user name or password";
                } else if (company == null || !"true".equals(child(company, "Active"))) {
                    code = 6;
                    message = company == null ? null : child(company, "Message");
                }
            }
            String mac = a.get(op.equals("DeviceInit") ? "deviceId" : "mac");
            Element lock = mac == null ? null : lockedDevice(mac);
            if (code != 0) {
                // authentication refused
            } else if (lock != null && !op.equals("DeviceInit")) {
                code = 20;
                message = child(lock, "Message");
                entries.add(device(res, mac));
            } else {
                switch (op) {
                    case "Login":
                    case "DeviceInit":
                        entries.add(device(res, mac));
                        break;
                    case "GetOrderList":
                        for (Element order : orders())
                            entries.add(orderEntry(res, order, false, mac));
                        break;
                    case "GetOrder":
                        for (Element order : orders())
                            if (a.get("id").equals(child(firstElement(order), "OrderId")))
                                entries.add(orderEntry(res, order, true, mac));
                        break;
                    case "GetQuotas":
                        for (Element order : orders())
                            if (a.get("id").equals(child(firstElement(order), "OrderId")))
                                entries.add(quotasEntry(res, order, mac));
                        break;
                    case "GetFormNumbers":
                        entries.add(formNumbers(res, call));
                        break;
                    case "SetOrderWasTested":
                        append(work.resolve("tested.txt"), a.get("orderid") + "\t" + a.get("formscount") + "\t"
                                + a.get("username") + "\t" + System.currentTimeMillis());
                        break;
                    case "GetDemoTemplate":
                        Element e = res.createElement("DataEntry");
                        copyChildren(read(data.resolve("demo.xml")), e);
                        entries.add(e);
                        break;
                    case "GetServerDateTime":
                        e = res.createElement("DataEntry");
                        add(e, "ServerDateTime", format("yyyy-MM-dd'T'HH:mm:ss.SSSz", "GMT"));
                        entries.add(e);
                        break;
                    default:
                        code = 1;
                        message = "Unknown function " + op;
                }
            }
        }

        Element env = res.createElement("soap:Envelope");
        env.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
        res.appendChild(env);
        Element sbody = res.createElement("soap:Body");
        env.appendChild(sbody);
        Element response = res.createElement(op + "Response");
        response.setAttribute("xmlns", "http://forms.example/");
        sbody.appendChild(response);
        Element result = res.createElement(op + "Result");
        response.appendChild(result);
        add(result, "Code", String.valueOf(code));
        add(result, "Message", message);
        add(result, "Version", "1.46");
        add(result, "DataCount", String.valueOf(entries.size()));
        // The licence server of this stand-in never grants a licence.
        add(result, "HasLicense", "false");
        Element list = res.createElement("Data");
        result.appendChild(list);
        for (Element e : entries)
            list.appendChild(e);
        send(ex, 200, "text/xml; charset=utf-8", toXml(res));
    }

    static Element user(String login, String password) {
        for (Element u : children(accounts, "User"))
            if (child(u, "Login").equalsIgnoreCase(login) && child(u, "Password").equals(password))
                return u;
        return null;
    }

    static Element company(String name) {
        for (Element c : children(accounts, "Company"))
            if (child(c, "Name").equals(name))
                return c;
        return null;
    }

    /** A listed device whose Key starts the install key part or equals the mac part of "installKey;mac". */
    static Element lockedDevice(String signature) {
        String[] p = signature.split(";", 2);
        for (Element d : children(accounts, "Device")) {
            String key = child(d, "Key");
            if ("true".equals(child(d, "Locked")) && (p[0].startsWith(key) || (p.length > 1 && p[1].equalsIgnoreCase(key))))
                return d;
        }
        return null;
    }

    static Element device(Document res, String signature) throws Exception {
        Integer number = devices.get(signature);
        if (number == null) {
            number = devices.size() + 1;
            devices.put(signature, number);
            append(work.resolve("devices.txt"), number + "\t" + signature);
        }
        Element lock = lockedDevice(signature);
        Element demo = read(data.resolve("demo.xml"));
        Element e = res.createElement("DataEntry");
        add(e, "DeviceId", signature);
        add(e, "DeviceName", "Device " + number);
        add(e, "DeviceCode", String.valueOf(number));
        add(e, "DeviceLocked", lock != null ? "True" : "False");
        add(e, "DeviceMessage", lock != null ? child(lock, "Message") : null);
        add(e, "DemoTemplateId", child(demo, "TemplateId"));
        add(e, "DemoTemplateDT", child(demo, "CreatedDateTime"));
        add(e, "ServerDateTime", format("dd.MM.yyyy HH:mm:ss", "UTC"));
        add(e, "DeviceNumber", String.valueOf(number));
        add(e, "DeviceProperties", child(accounts, "DeviceProperties"));
        return e;
    }

    static List<Element> orders() throws Exception {
        List<Element> result = new ArrayList<>();
        try (var s = Files.list(data.resolve("orders"))) {
            for (Path p : (Iterable<Path>) s.sorted()::iterator)
                result.add(read(p));
        }
        return result;
    }

    /**
     * An order file is <Order><List>first-level fields</List><Details>details and form</Details></Order>.
     * The list entry carries the first level only, GetOrder both. Counts come from the forms received:
     * the asking device's own good forms are its LocalCount / LocalAmount, the other devices' the
     * CurrentCount / CurrentAmount (the app shows their sum).
     */
    static Element orderEntry(Document res, Element order, boolean details, String mac) {
        Element list = firstElement(order);
        String orderId = child(list, "OrderId");
        Element e = res.createElement("DataEntry");
        copyChildren(list, e);
        if (details)
            copyChildren(children(order, "Details").get(0), e);
        set(e, "CanFill", "false");
        set(e, "LocalCount", String.valueOf(goodCount(orderId, mac, true)));
        set(e, "CurrentCount", String.valueOf(goodCount(orderId, mac, false)));
        set(e, "QuotasTimestamp", String.valueOf(quotasTimestamp(orderId, child(list, "QuotasTimestamp"))));
        NodeList quotas = e.getElementsByTagName("Quota");
        for (int i = 0; i < quotas.getLength(); i++) {
            Element q = (Element) quotas.item(i);
            set(q, "LocalAmount", String.valueOf(quotaCount(child(q, "ID"), mac, true)));
            set(q, "CurrentAmount", String.valueOf(quotaCount(child(q, "ID"), mac, false)));
        }
        return e;
    }

    static Element quotasEntry(Document res, Element order, String mac) {
        Element full = orderEntry(res, order, true, mac);
        Element e = res.createElement("DataEntry");
        for (String name : new String[]{"OrderId", "TotalCount", "CurrentCount", "QuotasTimestamp"})
            add(e, name, child(full, name));
        Element quotas = res.createElement("Quotas");
        e.appendChild(quotas);
        NodeList nl = full.getElementsByTagName("Quota");
        for (int i = 0; i < nl.getLength(); i++) {
            Element q = res.createElement("Quota");
            for (String name : new String[]{"ID", "FieldID", "TotalAmount", "CurrentAmount"})
                add(q, name, child((Element) nl.item(i), name));
            quotas.appendChild(q);
        }
        return e;
    }

    static Element formNumbers(Document res, Element call) {
        Element e = res.createElement("DataEntry");
        NodeList ids = call.getElementsByTagName("Id");
        for (int i = 0; i < ids.getLength(); i++) {
            String id = ids.item(i).getTextContent().trim();
            for (int n = 0; n < forms.size(); n++) {
                if (forms.get(n)[0].equals(id)) {
                    Element f = res.createElement("Form");
                    add(f, "ID", id);
                    add(f, "Number", String.valueOf(n + 1));
                    e.appendChild(f);
                }
            }
        }
        return e;
    }

    static int goodCount(String orderId, String mac, boolean own) {
        int count = 0;
        for (String[] f : forms)
            if (f[1].equals(orderId) && f[2].equals("1") && fromDevice(f, mac) == own)
                count++;
        return count;
    }

    static int quotaCount(String quotaId, String mac, boolean own) {
        int count = 0;
        for (String[] f : forms)
            if (f[2].equals("1") && List.of(f[3].split(",")).contains(quotaId) && fromDevice(f, mac) == own)
                count++;
        return count;
    }

    /**
     * Whether the form came from the device of this signature ("installKey;mac"). The install key
     * tells devices apart: macs repeat (02:00:00:00:00:00 on Android 6 and later, the emulators' fake one).
     * Forms recorded before the sender was kept (five columns) count as other devices' forms.
     */
    static boolean fromDevice(String[] f, String mac) {
        return f.length > 5 && f[5].split(";")[0].equals(mac.split(";")[0]);
    }

    static long quotasTimestamp(String orderId, String base) {
        long ts = Long.parseLong(base);
        for (String[] f : forms)
            if (f[1].equals(orderId))
                ts = Math.max(ts, Long.parseLong(f[4]));
        return ts;
    }

    // ---------------------------------------------------------------- upload API

    /** Records a queue message; an answers/demo message also registers the form (numbered in order received). */
    static synchronized void postQueue(String json) throws Exception {
        Files.createDirectories(received);
        append(received.resolve("queue.jsonl"), json.replace("\n", " "));
        String command = jsonString(json, "queueCommand");
        if (!"answers".equals(command) && !"demo".equals(command))
            return;
        String docId = jsonString(json, "fileName").replaceAll("\\.xml$", "");
        for (String[] f : forms)
            if (f[0].equals(docId))
                return;
        String orderId = "";
        String mac = "";
        boolean good = false;
        List<String> quotaIds = new ArrayList<>();
        Path answers = received.resolve("answer").resolve(docId);
        Element form = Files.exists(answers) ? read(answers) : null;
        if (form != null) {
            orderId = child(form, "OrderId") == null ? "" : child(form, "OrderId");
            mac = child(form, "MacAddress") == null ? "" : child(form, "MacAddress");
            good = !"true".equals(child(form, "IsScreener")) && !"true".equals(child(form, "IsIncomplete"));
        } else if ("answers".equals(command)) {
            for (Element order : orders())
                if (String.valueOf(jsonString(json, "key")).equals(child(firstElement(order), "SubmitMessageKey")))
                    orderId = child(firstElement(order), "OrderId");
        }
        if (form != null && good) {
            Map<String, Set<String>> picked = new HashMap<>();
            for (Element answer : elements(form, "Answer")) {
                Set<String> values = picked.computeIfAbsent(child(answer, "FieldId"), k -> new LinkedHashSet<>());
                for (Element v : elements(answer, "Value"))
                    values.add(v.getTextContent().trim());
                for (Element n : elements(answer, "Number"))
                    values.add(n.getAttribute("RangeId").isEmpty() ? n.getTextContent().trim() : n.getAttribute("RangeId"));
            }
            for (Element order : orders()) {
                if (!orderId.equals(child(firstElement(order), "OrderId")))
                    continue;
                for (Element q : elements(order, "Quota")) {
                    Set<String> values = picked.get(child(q, "FieldID"));
                    for (Element o : elements(q, "OptionID"))
                        if (values != null && values.contains(o.getTextContent().trim()) && !quotaIds.contains(child(q, "ID")))
                            quotaIds.add(child(q, "ID"));
                }
            }
        }
        String[] f = {docId, orderId, good ? "1" : "0", String.join(",", quotaIds), String.valueOf(System.currentTimeMillis()), mac};
        forms.add(f);
        append(work.resolve("forms.txt"), String.join("\t", f));
    }

    /** Value of a top-level string member of the flat JSON object the client builds with Gson. */
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find())
            return null;
        StringBuilder sb = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- helpers

    static void send(HttpExchange ex, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static void sendFile(HttpExchange ex, Path f, boolean head) throws Exception {
        String name = f.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(f)));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(f);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    static Element read(Path p) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(p.toFile()).getDocumentElement();
    }

    static String toXml(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static List<String> lines(Path p) throws Exception {
        return Files.exists(p) ? Files.readAllLines(p) : new ArrayList<>();
    }

    static void append(Path p, String line) throws Exception {
        Files.writeString(p, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static String format(String pattern, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date());
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name))
                result.add((Element) n);
        return result;
    }

    static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(name);
        for (int i = 0; i < nl.getLength(); i++)
            result.add((Element) nl.item(i));
        return result;
    }

    /** Text of the first direct child with this name, or null. */
    static String child(Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0).getTextContent();
    }

    static void add(Element parent, String name, String value) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (value != null)
            e.setTextContent(value);
        parent.appendChild(e);
    }

    static void set(Element parent, String name, String value) {
        List<Element> c = children(parent, name);
        if (c.isEmpty())
            add(parent, name, value);
        else
            c.get(0).setTextContent(value);
    }

    static void copyChildren(Element from, Element to) {
        for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling())
            to.appendChild(to.getOwnerDocument().importNode(n, true));
    }
}
