// Stand-in for the manga site es.ninemanga.com and the update server updates.example, which can't
// be had here: a small HTTP server on 127.0.0.1:80 that builds its pages from the data in
// stubs/standin/site.xml, with the page structure the app parses. The hosts file stubs/hosts points
// both names at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    public static final File DATA = new File("stubs/standin/site.xml");
    public static final File IMAGE = new File("stubs/standin/page.jpg");
    private static final String SITE = "http://es.ninemanga.com";
    private static final String COMPLETED = "Completado";
    private static final int PAGE_SIZE = 5;
    private static final int IMAGES_PER_PAGE = 10;

    private static HttpServer server;
    private static Document data;

    /** Starts the server once; later calls leave it running. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        data = Jsoup.parse(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8), "", Parser.xmlParser());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", SiteServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            String query = exchange.getRequestURI().getRawQuery();
            Matcher m;
            if (path.startsWith("/Data/Manga_Android/")) {
                updates(exchange, path.substring("/Data/Manga_Android/".length()));
            } else if (path.startsWith("/files/")) {
                // Every path under /files/, covers and chapter pages alike, gets the same bytes of
                // page.jpg here, unlike a real manga site, whose images differ from page to page.
                send(exchange, 200, "image/jpeg", Files.readAllBytes(IMAGE.toPath()));
            } else if (path.equals("/search/")) {
                String text = param(query, "wd").toLowerCase(Locale.ROOT);
                List<Element> found = new ArrayList<>();
                for (Element manga : mangas())
                    if (manga.attr("name").toLowerCase(Locale.ROOT).contains(text)) found.add(manga);
                html(exchange, listPage(found, Integer.parseInt(param(query, "page"))));
            } else if ((m = Pattern.compile("/manga/(.+)\\.html").matcher(path)).matches() && manga(m.group(1)) != null) {
                html(exchange, mangaPage(manga(m.group(1))));
            } else if ((m = Pattern.compile("/chapter/(.+)/(\\d+)-(\\d+)\\.html").matcher(path)).matches()
                    && chapter(manga(m.group(1)), m.group(2)) != null) {
                html(exchange, chapterPage(manga(m.group(1)), chapter(manga(m.group(1)), m.group(2)), Integer.parseInt(m.group(3))));
            } else if ((m = Pattern.compile("(.+)_(\\d+)\\.htm").matcher(path)).matches() && list(m.group(1)) != null) {
                html(exchange, listPage(list(m.group(1)), Integer.parseInt(m.group(2))));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // The update server: the start-up message and the package it links to; the licence tag is refused.
    private static void updates(HttpExchange exchange, String file) throws IOException {
        if (file.endsWith(".msg")) {
            String pkg = file.substring(0, file.length() - 4);
            for (Element message : data.getElementsByTag("message")) {
                if (message.attr("package").equals(pkg)) {
                    send(exchange, 200, "text/plain", (message.attr("text") + "\n" + message.attr("link"))
                            .getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        } else if (file.endsWith(".tvt")) {
            send(exchange, 403, "text/plain", "Refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static List<Element> mangas() {
        return new ArrayList<>(data.getElementsByTag("manga"));
    }

    private static Element manga(String id) {
        for (Element manga : mangas())
            if (manga.attr("id").equals(id)) return manga;
        return null;
    }

    private static Element chapter(Element manga, String number) {
        if (manga == null) return null;
        for (Element chapter : manga.getElementsByTag("chapter"))
            if (chapter.attr("number").equals(number)) return chapter;
        return null;
    }

    // The mangas of a list, in its order; null for a list the site does not have.
    private static List<Element> list(String base) throws Exception {
        List<Element> result = new ArrayList<>();
        Comparator<Element> byViews = Comparator.comparing((Element e) -> Long.parseLong(e.attr("views"))).reversed();
        Comparator<Element> byUpdate = Comparator.comparing(SiteServer::lastUpdate).reversed();
        if (base.equals("/category/index")) {
            result = mangas();
            result.sort(byViews);
        } else if (base.equals("/list/New-Update/")) {
            result = mangas();
            result.sort(byUpdate);
        } else if (base.equals("/list/New-Book/")) {
            result = mangas();
            result.sort(Comparator.comparing(SiteServer::firstRelease).reversed());
        } else if (base.equals("/category/index/category/completed")) {
            for (Element manga : mangas())
                if (manga.attr("status").equals(COMPLETED)) result.add(manga);
            result.sort(byViews);
        } else if (base.equals("/category/index/category/updated")) {
            for (Element manga : mangas())
                if (!manga.attr("status").equals(COMPLETED)) result.add(manga);
            result.sort(byUpdate);
        } else if (base.startsWith("/category/") && base.indexOf('/', 10) < 0) {
            String genre = base.substring(10).replace('+', ' ');
            for (Element manga : mangas())
                for (String g : manga.attr("genres").split(","))
                    if (g.trim().equalsIgnoreCase(genre)) result.add(manga);
            result.sort(byViews);
        } else {
            return null;
        }
        return result;
    }

    private static Date lastUpdate(Element manga) {
        return date(manga.getElementsByTag("chapter").first());
    }

    private static Date firstRelease(Element manga) {
        return date(manga.getElementsByTag("chapter").last());
    }

    private static Date date(Element chapter) {
        try {
            return new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).parse(chapter.attr("date"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String chapterName(Element chapter) {
        return "Capítulo " + chapter.attr("number");
    }

    private static String chapterLink(Element manga, Element chapter, int page) {
        return "/chapter/" + manga.attr("id") + "/" + chapter.attr("number") + "-" + page + ".html";
    }

    // One page of a list: the page numbers, then a row per manga.
    private static String listPage(List<Element> mangas, int page) {
        int pages = Math.max(1, (mangas.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        StringBuilder html = new StringBuilder("<ul class=\"pagelist\">");
        for (int i = 1; i <= pages; i++)
            html.append("<li><a href=\"#\">").append(i).append("</a></li>");
        html.append("<li><a href=\"#\">Siguiente</a></li></ul><div class=\"direlist\">");
        for (Element manga : mangas.subList(Math.min(mangas.size(), (page - 1) * PAGE_SIZE), Math.min(mangas.size(), page * PAGE_SIZE))) {
            Element latest = manga.getElementsByTag("chapter").first();
            html.append("<dl class=\"bookinfo\"><dt><a href=\"/manga/").append(manga.attr("id")).append(".html\">")
                    .append("<img src=\"").append(SITE).append("/files/cover/").append(manga.attr("id")).append(".jpg\"></a></dt>")
                    .append("<dd><a class=\"bookname\" href=\"/manga/").append(manga.attr("id")).append(".html\">")
                    .append(escape(manga.attr("name"))).append("</a><span>").append(escape(manga.attr("status"))).append("</span>")
                    .append("<p>").append(escape(manga.attr("author"))).append("</p>")
                    .append("<a class=\"chaptername\" href=\"").append(chapterLink(manga, latest, 1)).append("\">")
                    .append(escape(chapterName(latest))).append("</a></dd></dl>");
        }
        return html.append("</div>").toString();
    }

    private static String mangaPage(Element manga) {
        StringBuilder html = new StringBuilder("<div class=\"bookintro\"><p>Autor: ").append(escape(manga.attr("author")))
                .append("</p><p>Resumen: ").append(escape(manga.attr("summary"))).append("</p></div>")
                .append("<div class=\"message\"><ul><li>Nombre: ").append(escape(manga.attr("name"))).append("</li>")
                .append("<li>Géneros: ").append(escape(manga.attr("genres"))).append("</li>")
                .append("<li>Estado: <a class=\"red\">").append(escape(manga.attr("status"))).append("</a></li>")
                .append("<li>Vistas: ").append(manga.attr("views")).append("</li></ul></div><ul class=\"silde\">");
        for (Element chapter : manga.getElementsByTag("chapter")) {
            String link = chapterLink(manga, chapter, 1);
            html.append("<li><a href=\"").append(link).append("\">").append(escape(chapterName(chapter))).append("</a> ")
                    .append("<a href=\"").append(link).append("\">Leer</a><span>").append(chapter.attr("date")).append("</span></li>");
        }
        return html.append("</ul>").toString();
    }

    // One list page of a chapter: the "page" select over all list pages, then its images.
    private static String chapterPage(Element manga, Element chapter, int page) {
        int images = Integer.parseInt(chapter.attr("images"));
        int pages = (images + IMAGES_PER_PAGE - 1) / IMAGES_PER_PAGE;
        StringBuilder html = new StringBuilder("<select id=\"page\">");
        for (int i = 1; i <= pages; i++)
            html.append("<option value=\"").append(i).append("\">").append(i).append("/").append(pages).append("</option>");
        html.append("</select><div class=\"pic_download\">Descargar ").append(escape(chapterName(chapter)))
                .append(" of ").append(escape(manga.attr("name"))).append("</div>");
        for (int i = (page - 1) * IMAGES_PER_PAGE + 1; i <= Math.min(images, page * IMAGES_PER_PAGE); i++)
            html.append("<div class=\"pic_box\"><img src=\"").append(SITE).append("/files/").append(manga.attr("id"))
                    .append("/").append(chapter.attr("number")).append("/").append(i).append(".jpg\"></div>");
        return html.toString();
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name)) return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void html(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
