/*
 * Stand-in backend written for this project (not the app's real server): the web side of the stub
 * server. It renders the pages the app loads (item pages with their pictures and head files, the
 * feedback form, notification pages), the head files themselves, an update package, and pictures
 * as plain solid placeholders made at request time in the size the item states (PNG, or GIF for
 * gif items).
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubserver.StubState.Content;
import stubserver.StubState.Image;
import stubserver.StubState.Notice;

public class StubPages {

    /** A page or file: status, MIME type, bytes. */
    static class Page {
        final int status;
        final String type;
        final byte[] body;

        Page(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Page html(int status, String title, String body) {
            String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                    + "<link rel=\"stylesheet\" href=\"" + StubState.WEB_HOST + "/static/article.css?v=1\">"
                    + "<script src=\"" + StubState.WEB_HOST + "/static/article.js?v=1\"></script>"
                    + "</head><body>" + body + "</body></html>";
            return new Page(status, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final String CSS = "body{margin:0;padding:12px;font-family:sans-serif;color:#333;background:#fff}\n"
            + "h1{font-size:20px;margin:0 0 6px}.meta{color:#999;font-size:12px;margin-bottom:12px}\n"
            + "p{line-height:1.7;font-size:16px}img{display:block;max-width:100%;height:auto;margin:8px auto}\n"
            + "textarea{width:100%;height:120px;box-sizing:border-box}button{margin-top:8px;padding:8px 24px}\n";
    static final String JS = "// article page script\n";

    private final StubState s;

    StubPages(StubState state) {
        s = state;
    }

    /** Answers a GET or POST of a web path; null when nothing lives there. */
    Page handle(String method, String path, Map<String, String> query, Map<String, String> form) throws IOException {
        String[] p = path.split("/");
        if (p.length == 4 && p[1].equals("content") && (p[2].equals("snap_detail") || p[2].equals("info_detail"))) {
            return item(num(p[3]));
        }
        if (path.equals("/feedback")) {
            return feedback(query, form);
        }
        if (path.equals("/news/detail")) {
            return notice(query.get("newsSn"));
        }
        if (path.equals("/static/article.css")) {
            return new Page(200, "text/css; charset=utf-8", CSS.getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/static/article.js")) {
            return new Page(200, "application/javascript; charset=utf-8", JS.getBytes(StandardCharsets.UTF_8));
        }
        if (p.length == 3 && p[1].equals("img")) {
            Image im = s.image(num(base(p[2])));
            return im == null || !p[2].endsWith("." + im.format) ? null : picture(im.width, im.height, im.color, im.format);
        }
        if (p.length == 3 && p[1].equals("cover") && p[2].endsWith(".png")) {
            Content c = s.content(num(base(p[2])));
            return c == null ? null : picture(640, 360, c.cat.color, "png");
        }
        if (p.length == 3 && p[1].equals("avatar") && p[2].endsWith(".png")) {
            int uid = num(base(p[2]));
            return picture(96, 96, String.format("#%06x", (uid * 2654435761L >>> 8) & 0x7f7f7f | 0x404040), "png");
        }
        if (p.length == 3 && p[1].equals("download") && p[2].equals("kyl-" + s.version() + ".apk")) {
            return apk();
        }
        return null;
    }

    /** An item page (its title, source, time, text, pictures) or a group page (its members). */
    private Page item(int id) {
        Content c = s.content(id);
        if (c == null) {
            return Page.html(404, "内容不存在", "<h1>内容不存在</h1>");
        }
        StringBuilder b = new StringBuilder();
        b.append("<h1>").append(esc(c.title)).append("</h1><div class=\"meta\">").append(esc(c.source)).append(" · ")
                .append(StubState.time(c.createTime)).append(" · 热度 ").append(s.hotValue(c)).append("</div>");
        if (c.group()) {
            for (int m : c.members) {
                body(b, s.content(m));
            }
        } else {
            body(b, c);
        }
        return Page.html(200, c.title, b.toString());
    }

    private static void body(StringBuilder b, Content c) {
        if (c.group() || c.type() != 1) {
            b.append("<h2>").append(esc(c.title)).append("</h2>");
        }
        int i = 0;
        for (String para : c.paragraphs) {
            b.append("<p>").append(esc(para)).append("</p>");
            if (i < c.images.size()) {
                img(b, c.images.get(i++));
            }
        }
        while (i < c.images.size()) {
            img(b, c.images.get(i++));
        }
    }

    private static void img(StringBuilder b, Image im) {
        b.append("<img src=\"").append(im.url()).append("\" width=\"").append(im.width).append("\" height=\"")
                .append(im.height).append("\">");
    }

    /** The feedback form; a submitted text is kept and answered with thanks. */
    private Page feedback(Map<String, String> query, Map<String, String> form) {
        String text = StubState.str(form.get("content"));
        if (!text.isEmpty()) {
            s.addFeedback(text);
            return Page.html(200, "意见反馈", "<h1>提交成功</h1><p>谢谢您的反馈，我们会认真阅读每一条意见。</p>");
        }
        return Page.html(200, "意见反馈", "<h1>意见反馈</h1>"
                + "<form method=\"post\" action=\"/feedback?from=" + esc(StubState.str(query.get("from"))) + "\">"
                + "<textarea name=\"content\" placeholder=\"说说你的想法\"></textarea>"
                + "<button type=\"submit\">提交</button></form>");
    }

    private Page notice(String newsSn) {
        Notice n = newsSn == null ? null : s.notice(newsSn);
        if (n == null) {
            return Page.html(404, "通知不存在", "<h1>通知不存在</h1>");
        }
        return Page.html(200, n.title, "<h1>" + esc(n.title) + "</h1><div class=\"meta\">" + StubState.time(n.createTime)
                + "</div><p>" + esc(n.content) + "</p>");
    }

    /** The update package: a small zip that names its version. */
    private Page apk() throws IOException {
        // The archive holds only assets/version.txt, so it is not an installable package: a real
        // Android package also carries an AndroidManifest.xml and compiled code, and an installer
        // would reject this one.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        ZipEntry entry = new ZipEntry("assets/version.txt");
        entry.setTime(0); // the same bytes for the same version, whenever it is fetched
        zip.putNextEntry(entry);
        zip.write(("kyl " + s.version() + "\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return new Page(200, "application/vnd.android.package-archive", out.toByteArray());
    }

    /** A solid picture of the given size and colour, encoded at request time. */
    static Page picture(int w, int h, String color, String format) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h),
                format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new Page(200, "image/" + format, out.toByteArray());
    }

    private static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static int num(String s) {
        return s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
