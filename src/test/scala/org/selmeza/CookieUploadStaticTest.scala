/*
 * Checks the encrypted cookie store, CSRF tokens, multipart uploads and serving from the document
 * root, using real HTTP round trips. Each test builds an anonymous controller, and serve runs the
 * block while the app listens.
 */
package org.selmeza

import java.net.{CookieManager, HttpCookie}
import java.nio.file.{Files, Paths}

import org.junit.Assert._
import org.junit.Test
import org.selmeza.Http._

class CookieUploadStaticTest {
  @Test def cookieStoreTravelsEncryptedBetweenRequests(): Unit = serve(new ServletController {
    get("/set") { request => render.plain("set").cookie("a", "1").cookie(Map("b" -> "2")) }
    get("/read") { request => render.plain(request.cookies.toSeq.sorted.mkString(",")) }
    get("/remove") { request => render.plain("removed").removeCookies(Seq("a")) }
    get("/clear") { request => render.plain("cleared").clearCookies() }
  }) {
    val jar = new CookieManager
    val set = send("GET", "/set", jar = jar)
    val cookie = HttpCookie.parse(header(set, "Set-Cookie")).get(0)
    // The single-pair and map forms of cookie both land in one Set-Cookie named cognition, whose
    // value decodes to both keys.
    assertEquals(("cognition", Map("a" -> "1", "b" -> "2")), (cookie.getName, Cookie.decode(cookie.getValue).toMap))
    assertEquals("(a,1),(b,2)", send("GET", "/read", jar = jar).body)
    send("GET", "/remove", jar = jar)
    // removeCookies drops only a. clearCookies then empties the store, so /read lists nothing.
    assertEquals("(b,2)", send("GET", "/read", jar = jar).body)
    send("GET", "/clear", jar = jar)
    assertEquals("", send("GET", "/read", jar = jar).body)
  }

  @Test def csrfTokenFromTheFormMustMatchTheCookie(): Unit = serve(new ServletController with CsrfFilter {
    get("/form") { implicit request =>
      val token = generateCsrfToken()
      render.html(s"<form method='post'>${token.input}</form>").withCsrfToken(token)
    }
    post("/form") { implicit request =>
      validateAntiForgeryToken(token => render.plain("accepted")).getOrElse(render.plain("forged").status(403))
    }
  }) {
    val jar = new CookieManager
    // The token is scraped from the value attribute of the rendered input, and the same jar keeps
    // the cookie that holds its copy.
    val token = "value='(\\w+)'".r.findFirstMatchIn(send("GET", "/form", jar = jar).body).get.group(1)
    assertEquals("accepted", postForm("/form", "_AntiForgeToken=" + token, jar).body)
    assertEquals("forged", postForm("/form", "_AntiForgeToken=wrong", jar).body)
    // The right token sent with a fresh jar, and so without the cookie, is refused too.
    assertEquals("forged", postForm("/form", "_AntiForgeToken=" + token).body)
  }

  @Test def multipartUploadsKeepEveryFileWhole(): Unit = serve(new ServletController {
    post("/upload") { implicit request =>
      val files = multipartParams.getOrElse("files", Nil).map(f => f.name + ":" + f.inputStream.readAllBytes.length)
      render.plain(files.mkString(",") + " " + request.form("note", "-"))
    }
  }) {
    // Builds one multipart section with CRLF line ends under boundary XyZ, and the body ends with
    // the closing --XyZ--.
    def part(disposition: String, content: String) = s"--XyZ\r\nContent-Disposition: form-data; $disposition\r\n\r\n$content\r\n"
    val body = part("name=\"note\"", "hello") + part("name=\"files\"; filename=\"a.txt\"", "a" * 10) +
      part("name=\"files\"; filename=\"b.txt\"", "b" * 100000) + "--XyZ--\r\n"
    // Both files under the one name files arrive in order with their full lengths, and the plain
    // field note reaches request.form.
    assertEquals("a.txt:10,b.txt:100000 hello",
      send("POST", "/upload", body, Map("Content-Type" -> "multipart/form-data; boundary=XyZ")).body)
  }

  @Test def filesUnderTheDocumentRootAreServedBeforeRoutes(): Unit = serve(new ServletController {
    get("/style.css") { request => render.plain("route") }
  }) {
    Files.createDirectories(Paths.get(Config.documentRoot))
    Files.write(Paths.get(Config.documentRoot, "style.css"), ("b{}" * 10000).getBytes)
    val file = get("/style.css")
    // The file wins over the /style.css route. 30000 is 10000 times the three bytes of b{}, and
    // the type comes from the servlet context's mime table.
    assertEquals((200, "b{}" * 10000, "text/css", "30000"),
      (file.statusCode, file.body, header(file, "Content-Type"), header(file, "Content-Length")))
    // A missing file with no route falls to the default 404.
    assertEquals((404, "Not found"), statusAndBody(get("/missing.css")))
  }
}
