/*
 * Starts a demo app from controllers found by a class scan. main scans the framework's classes and
 * this package's directory for ServletController subclasses, starts Jetty and blocks until the
 * server stops. HelloController shows routes, content negotiation and the app's one error handler,
 * and FormController shows a cookie counter and a CSRF-checked multipart upload.
 */
package example

import java.io.File

import org.selmeza._

/**
 * Finds the controllers of this package, builds the app from them and serves it on cognition.port.
 * The scan reads the framework's classes too, since it matches subclasses only against classes it read.
 */
object Example {
  def classesOf(c: Class[_]): File = new File(c.getProtectionDomain.getCodeSource.getLocation.toURI)

  def main(args: Array[String]): Unit = {
    // The second entry is the example directory under this class's root, so the test controllers
    // under org/selmeza stay out of the scan.
    val files = Seq(classesOf(classOf[ServletController]), new File(classesOf(getClass), "example"))
    val server = new ServletApp(AppService.scanControllersUnder[ServletController](files)).start()
    println(s"Serving on port ${Config.appPort}")
    server.join()
  }
}

class HelloController extends ServletController {
  get("/") { implicit request => render.html("<h1>Hello</h1>") }

  get("/hello/:name") { implicit request =>
    respondTo {
      case ContentType.Html() => render.html(s"<p>Hello, ${route("name", "")}</p>")
      case ContentType.Json() | ContentType.All() => render.json(Map("hello" -> route("name", "")))
    }
  }

  post("/echo") { implicit request => render.plain(params("text", "")) }

  get("/fail") { implicit request => throw new IllegalStateException("this action fails") }

  errorHandler { request => {
    case _: UnsupportedMediaType => render.plain("Unsupported media type").status(415)
    case ex => render.plain(s"Sorry: ${ex.getMessage}").status(500)
  } }
}

class FormController extends ServletController with CsrfFilter {
  get("/visits") { implicit request =>
    val visits = request.cookies.get("visits").map(_.toInt + 1).getOrElse(1)
    render.plain(s"Visit $visits").cookie("visits", visits.toString)
  }

  get("/upload") { implicit request =>
    val token = generateCsrfToken()
    render.html(s"""<form method="post" enctype="multipart/form-data">${token.input}
      <input type="file" name="file" multiple><button>Send</button></form>""").withCsrfToken(token)
  }

  post("/upload") { implicit request =>
    // validateAntiForgeryToken yields None when the form's token does not match the one in the
    // cookie store, and getOrElse turns that into a 403.
    validateAntiForgeryToken { _ =>
      render.plain(multipartParams.getOrElse("file", Nil).map(f => s"${f.name}: ${f.inputStream.readAllBytes.length} bytes").mkString("\n"))
    }.getOrElse(render.plain("Invalid token").status(403))
  }
}
