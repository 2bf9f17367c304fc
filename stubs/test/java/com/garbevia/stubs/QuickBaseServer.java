/*
 * Answers the app's XML calls over HTTP on a loopback port chosen at start. It holds the account,
 * field labels and records of quickbase-data.xml in memory, and edits change only that memory,
 * never the file. handle is synchronized, so requests are served one at a time.
 */
package com.garbevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the QuickBase server: an HTTP server on loopback that does the real work of the
 * XML API calls the app makes (API_Authenticate, API_DoQuery, API_AddRecord, API_EditRecord) over
 * the account and tables of its data file, quickbase-data.xml. start() points the app at it
 * through the system property quickbase.url.
 */
public class QuickBaseServer implements HttpHandler {
    /**
     * Only the EX operator is understood here. QuickBase's other query operators, such as CT, are
     * rejected by this stub as a bad query with error 2.
     */
    private static final Pattern TERM = Pattern.compile("\\{(\\d+)\\.EX\\.'([^']*)'\\}");

    private final HttpServer mServer;
    private final Element mAccount;
    private final Map<String, Map<String, String>> mLabels = new HashMap<>();
    private final Map<String, List<Map<String, String>>> mRecords = new HashMap<>();
    /**
     * Tickets stay valid for the life of the server and never expire, unlike QuickBase tickets,
     * which lapse after a number of hours.
     */
    private final Set<String> mTickets = new HashSet<>();
    private int mNextId = 1;

    private static class QuickBaseError extends Exception {
        final int code;

        QuickBaseError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private QuickBaseServer() throws Exception {
        Document data = parse(QuickBaseServer.class.getResourceAsStream("/quickbase-data.xml"));
        mAccount = (Element) data.getElementsByTagName("account").item(0);
        NodeList tables = data.getElementsByTagName("table");
        for (int t = 0; t < tables.getLength(); t++) {
            Element table = (Element) tables.item(t);
            Map<String, String> labels = new LinkedHashMap<>();
            NodeList fields = table.getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++) {
                labels.put(((Element) fields.item(i)).getAttribute("fid"), ((Element) fields.item(i)).getAttribute("label"));
            }
            mLabels.put(table.getAttribute("dbid"), labels);
            mRecords.put(table.getAttribute("dbid"), new ArrayList<Map<String, String>>());
            NodeList records = table.getElementsByTagName("record");
            for (int i = 0; i < records.getLength(); i++) {
                addRecord(table.getAttribute("dbid"), ((Element) records.item(i)).getElementsByTagName("f"));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/db/", this);
    }

    public static QuickBaseServer start() throws Exception {
        QuickBaseServer server = new QuickBaseServer();
        server.mServer.start();
        System.setProperty("quickbase.url", "http://127.0.0.1:" + server.mServer.getAddress().getPort());
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void setPassword(String password) {
        mAccount.setAttribute("password", password);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) {
        String action = exchange.getRequestHeaders().getFirst("QUICKBASE-ACTION");
        StringBuilder reply = new StringBuilder();
        try {
            Element request = parse(exchange.getRequestBody()).getDocumentElement();
            String dbid = exchange.getRequestURI().getPath().substring("/db/".length());
            if ("API_Authenticate".equals(action) && dbid.equals("main")) {
                if (!mAccount.getAttribute("username").equals(text(request, "username"))
                        || !mAccount.getAttribute("password").equals(text(request, "password"))) {
                    throw new QuickBaseError(20, "Unknown username/password");
                }
                String ticket = UUID.randomUUID().toString();
                mTickets.add(ticket);
                reply.append("<ticket>").append(ticket).append("</ticket><userid>")
                        .append(mAccount.getAttribute("userid")).append("</userid>");
            } else {
                if (!mTickets.contains(text(request, "ticket"))) {
                    throw new QuickBaseError(4, "User not authenticated");
                } else if (!mAccount.getAttribute("apptoken").equals(text(request, "apptoken"))) {
                    throw new QuickBaseError(24, "Invalid Application Token");
                } else if (!mLabels.containsKey(dbid)) {
                    throw new QuickBaseError(32, "No such database");
                } else if ("API_DoQuery".equals(action)) {
                    doQuery(dbid, request, reply);
                } else if ("API_AddRecord".equals(action)) {
                    Map<String, String> record = addRecord(dbid, request.getElementsByTagName("field"));
                    reply.append("<rid>").append(record.get("3")).append("</rid><update_id>")
                            .append(record.get("update_id")).append("</update_id>");
                } else if ("API_EditRecord".equals(action)) {
                    Map<String, String> record = find(dbid, text(request, "rid"));
                    if (!record.get("update_id").equals(text(request, "update_id"))) {
                        throw new QuickBaseError(2, "Invalid input: the record was changed since update_id "
                                + text(request, "update_id"));
                    }
                    setFields(dbid, record, request.getElementsByTagName("field"));
                    record.put("update_id", String.valueOf(mNextId++));
                    reply.append("<rid>").append(record.get("3")).append("</rid><update_id>")
                            .append(record.get("update_id")).append("</update_id>");
                } else {
                    throw new QuickBaseError(11, "Unknown action " + action);
                }
            }
            reply.insert(0, "<errcode>0</errcode><errtext>No error</errtext>");
        } catch (QuickBaseError e) {
            reply.setLength(0);
            reply.append("<errcode>").append(e.code).append("</errcode><errtext>").append(escape(e.getMessage()))
                    .append("</errtext>");
        } catch (Exception e) {
            reply.setLength(0);
            reply.append("<errcode>2</errcode><errtext>Invalid input: ").append(escape(e.toString())).append("</errtext>");
        }
        reply.insert(0, "<?xml version=\"1.0\" ?><qdbapi><action>" + escape(String.valueOf(action)) + "</action>")
                .append("</qdbapi>");
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] body = reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Evaluates the {fid.EX.'value'} terms (AND binds closer than OR), then applies slist, the
     * options sortorder-D and num-N, and clist.
     */
    private void doQuery(String dbid, Element request, StringBuilder reply) throws QuickBaseError {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> record : mRecords.get(dbid)) {
            if (matches(dbid, text(request, "query"), record)) {
                rows.add(record);
            }
        }
        final String sortField = text(request, "slist");
        if (!sortField.isEmpty()) {
            field(dbid, sortField);
            Collections.sort(rows, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> a, Map<String, String> b) {
                    String x = a.containsKey(sortField) ? a.get(sortField) : "";
                    String y = b.containsKey(sortField) ? b.get(sortField) : "";
                    return x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y))
                            : x.compareTo(y);
                }
            });
        }
        int max = rows.size();
        // Only sortorder-D and num-N take effect here. Other options QuickBase accepts, such as
        // skp-N, are ignored by this stub rather than applied.
        for (String option : text(request, "options").split("\\.")) {
            if (option.equals("sortorder-D")) {
                Collections.reverse(rows);
            } else if (option.startsWith("num-")) {
                max = Math.min(max, Integer.parseInt(option.substring(4)));
            }
        }
        String clist = text(request, "clist");
        List<String> columns = clist.isEmpty() ? new ArrayList<>(mLabels.get(dbid).keySet()) : Arrays.asList(clist.split("\\."));
        for (Map<String, String> record : rows.subList(0, max)) {
            reply.append("<record>");
            for (String fid : columns) {
                String name = field(dbid, fid).toLowerCase().replaceAll("[^a-z0-9]", "_");
                String value = record.containsKey(fid) ? record.get(fid) : "";
                reply.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
            }
            reply.append("<update_id>").append(record.get("update_id")).append("</update_id></record>");
        }
    }

    private boolean matches(String dbid, String query, Map<String, String> record) throws QuickBaseError {
        Matcher term = TERM.matcher(query);
        boolean any = false;
        boolean all = true;
        int end = 0;
        while (term.find()) {
            String joiner = query.substring(end, term.start()).trim();
            if (joiner.equalsIgnoreCase("OR") && end > 0) {
                any |= all;
                all = true;
            } else if (!(joiner.equalsIgnoreCase("AND") && end > 0 || joiner.isEmpty() && end == 0)) {
                throw new QuickBaseError(2, "Invalid input: bad query " + query);
            }
            field(dbid, term.group(1));
            all &= term.group(2).equals(record.get(term.group(1)));
            end = term.end();
        }
        if (end != query.trim().length()) {
            throw new QuickBaseError(2, "Invalid input: bad query " + query);
        }
        return end == 0 || any || all;
    }

    private Map<String, String> addRecord(String dbid, NodeList fields) throws QuickBaseError {
        Map<String, String> record = new HashMap<>();
        setFields(dbid, record, fields);
        record.put("3", String.valueOf(mRecords.get(dbid).size() + 1));
        record.put("update_id", String.valueOf(mNextId++));
        mRecords.get(dbid).add(record);
        return record;
    }

    private void setFields(String dbid, Map<String, String> record, NodeList fields) throws QuickBaseError {
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            field(dbid, field.getAttribute("fid"));
            record.put(field.getAttribute("fid"), field.getTextContent());
        }
    }

    private Map<String, String> find(String dbid, String rid) throws QuickBaseError {
        for (Map<String, String> record : mRecords.get(dbid)) {
            if (record.get("3").equals(rid)) {
                return record;
            }
        }
        throw new QuickBaseError(30, "No such record " + rid);
    }

    private String field(String dbid, String fid) throws QuickBaseError {
        String label = mLabels.get(dbid).get(fid);
        if (label == null) {
            throw new QuickBaseError(31, "No such field " + fid);
        }
        return label;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Document parse(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
}
