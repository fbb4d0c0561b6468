/*
 * Tests ServletApp end to end over real HTTP. It covers routing, route conflicts caught when the
 * app is built, controller scanning, the one error and not-found handler, event hooks, request
 * parsing, content negotiation, response bodies, security and form validation. Most tests define
 * routes through controller and run them under serve from Http. The top-level ScanBase classes
 * serve as input for the scan test.
 */
package org.selmeza

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.concurrent.ConcurrentLinkedQueue

import org.junit.Assert._
import org.junit.Test
import org.selmeza.Http._
import org.selmeza.validation._

import scala.collection.JavaConverters._
import scala.util.Try
import scalaz.syntax.apply._

abstract class ScanBase extends ServletController
class ScannedController extends ScanBase { get("/scanned") { implicit request => render.plain("scanned") } }
class NeedsArgumentController(name: String) extends ScanBase
class TwoConstructorsController(name: String) extends ScanBase { def this() = this("") }

class ServletAppTest {
  /**
   * define runs inside the anonymous controller's constructor, so its routes exist before
   * ServletApp reads them.
   */
  def controller(define: ServletController => Unit): ServletController = new ServletController { define(this) }

  @Test def routesAnswerStaticAndParameterPaths(): Unit = serve(controller { c =>
    c.get("/") { implicit request => c.render.plain("home") }
    // With the json extension allowed, /items.json matches, and request.path keeps the extension.
    c.get("/items", Seq("json")) { implicit request => c.render.plain(request.path) }
    // routeParams holds every :name segment of the matched route, keyed by name.
    c.get("/users/:id/posts/:post") { implicit request => c.render.plain(c.routeParams.toSeq.sorted.mkString(",")) }
    c.get("/a/:x/b") { implicit request => c.render.plain("x=" + c.route("x", "")) }
    c.get("/a/lit/:y/z") { implicit request => c.render.plain("y=" + c.route("y", "")) }
    c.delete("/users/:id") { implicit request => c.render.plain("deleted " + c.route("id", "")) }
  }) {
    val home = get("/")
    // Content-Length 4 is the byte length of home. writeTo sets the Server and Date headers on
    // every response.
    assertEquals((200, "home", "cognition", "4"), (home.statusCode, home.body, header(home, "Server"), header(home, "Content-Length")))
    assertNotNull(header(home, "Date"))
    assertEquals("items.json", get("/items.json").body)
    assertEquals("(id,5),(post,7)", get("/users/5/posts/7").body)
    assertEquals("deleted 5", send("DELETE", "/users/5").body)
    assertEquals("x=q", get("/a/q/b").body)
    assertEquals("y=q", get("/a/lit/q/z").body)
    // A literal segment wins: once "lit" is taken, the parameter beside it is not tried.
    assertEquals(404, get("/a/lit/b").statusCode)
    assertEquals((404, "Not found"), statusAndBody(get("/nowhere")))
    // A PUT on a path that only has a GET answers 404.
    assertEquals(404, send("PUT", "/").statusCode)
  }

  @Test def aRouteBelowAParameterSurvivesInEitherOrder(): Unit =
    for (paths <- Seq(Seq("/a/:x/b", "/a/:x"), Seq("/a/:x", "/a/:x/b"))) serve(controller(c =>
      paths.foreach(path => c.get(path) { request => c.render.plain(path) }))) {
      // Each path answers with its own route, whichever route was added first.
      assertEquals(Seq("/a/:x", "/a/:x/b"), Seq(get("/a/1").body, get("/a/1/b").body))
    }

  @Test def printInternalRoutesListsEachRoute(): Unit = {
    val out = new ByteArrayOutputStream
    val app = new ServletApp(Seq(controller { c =>
      c.get("/users/:id") { request => c.render }
      c.get("/about") { request => c.render }
    }))
    Console.withOut(out)(app.printInternalRoutes)
    // The /users/:id route prints as users with no action, and /about prints as about with one.
    assertEquals(Seq("users and action is not defined", "about and action is defined"), out.toString.linesIterator.toSeq)
  }

  @Test def ambiguousOrDuplicateRoutesRefuseToStart(): Unit = {
    // Two parameters side by side, a parameter beside a literal, or the same path twice each make
    // the constructor throw.
    for (paths <- Seq(Seq("/users/:id", "/users/:name"), Seq("/users/:id", "/users/new"), Seq("/a", "/a"))) {
      val routes = controller(c => paths.foreach(path => c.get(path) { request => c.render }))
      assertTrue(paths.toString, Try(new ServletApp(Seq(routes))).isFailure)
    }
    // The same path under different methods, in different controllers, is accepted.
    assertTrue(Try(new ServletApp(Seq(controller(c => c.get("/a/:b") { request => c.render }),
      controller(c => c.post("/a/:b") { request => c.render })))).isSuccess)
  }

  @Test def scanInstantiatesConcreteSubclassesAndSkipsThoseWithoutNoArgumentConstructor(): Unit = {
    val classes = example.Example.classesOf(classOf[ScanBase])
    val found = AppService.scanControllersUnder[ScanBase](Seq(classes))
    // Only ScannedController comes back. The abstract base, the class needing an argument and the
    // one with two constructors are all left out.
    assertEquals(Seq(classOf[ScannedController]), found.map(_.getClass))
    serve(found: _*)(assertEquals("scanned", get("/scanned").body))
  }

  @Test def errorsGoToTheOneErrorHandler(): Unit = {
    val failing = controller { c =>
      c.get("/throws") { request => throw new IllegalStateException("thrown") }
      c.get("/calls") { implicit request => c.error(new IllegalArgumentException("called")) }
    }
    // Without an error handler, a thrown exception gives 500 with the default body.
    serve(failing)(assertEquals((500, "An error has occurred"), statusAndBody(get("/throws"))))
    val handling = controller(c => c.errorHandler(request => ex => c.render.plain("handled " + ex.getMessage).status(500)))
    serve(failing, handling) {
      // A handler declared in another controller catches what any controller throws or passes to
      // error.
      assertEquals((500, "handled thrown"), statusAndBody(get("/throws")))
      assertEquals("handled called", get("/calls").body)
    }
    // A second error handler in the app makes the constructor throw.
    assertTrue(Try(new ServletApp(Seq(handling, controller(c => c.errorHandler(request => ex => c.render))))).isFailure)
  }

  @Test def unknownPathsGoToTheOneNotFoundHandler(): Unit = {
    val calling = controller(c => c.get("/gone") { implicit request => c.notFound() })
    serve(calling)(assertEquals((404, "Not found"), statusAndBody(get("/gone"))))
    val handling = controller(c => c.notFoundHandler(request => c.render.plain("no " + request.path).status(404)))
    serve(calling, handling) {
      assertEquals("no gone", get("/gone").body)
      // Paths that no route matches reach the same handler, and request.path has no leading slash.
      assertEquals((404, "no x/y"), statusAndBody(get("/x/y")))
    }
    assertTrue(Try(new ServletApp(Seq(handling, controller(c => c.notFoundHandler(request => c.render))))).isFailure)
  }

  @Test def eventHandlerHooksSeeEveryDispatch(): Unit = {
    val events = new ConcurrentLinkedQueue[String]
    val app = new ServletApp(Seq(controller { c =>
      c.get("/ok") { request => c.render.plain("ok") }
      // /:fails matches one-segment paths such as /bad, while /no/where has two segments and goes
      // to not found.
      c.get("/:fails") { request => throw new Exception }
    })) {
      override val eventHandler = new AppServiceEventHandler[ServletRequest, ServletResponse] {
        override val onDispatchStart = (r: ServletRequest) => events.add("start " + r.path): Unit
        override val onRequestStart = (r: ServletRequest) => events.add("request " + r.path): Unit
        override val onDispatchEnd = (r: ServletRequest) => events.add("end " + r.path): Unit
        override val onNotFoundDispatch = (r: ServletRequest) => events.add("notFound " + r.path): Unit
        override val onErrorDispatch = (r: ServletRequest, e: Throwable) => events.add("error " + r.path): Unit
        override val globalDispatch = (r: ServletRequest) =>
          // Returning Some answers at once and skips the route.
          if (r.query("global").isDefined) Some(createResponse().plain("global")) else None
      }
    }
    serve(app) {
      assertEquals("global", get("/ok?global=1").body)
      get("/ok"); get("/bad"); get("/no/where")
    }
    // The global answer logs only start. An error logs between request and end, and a not-found
    // path logs no request event.
    assertEquals(Seq("start ok", "start ok", "request ok", "end ok", "start bad", "request bad", "error bad",
      "end bad", "start no/where", "notFound no/where", "end no/where"), events.asScala.toSeq)
  }

  @Test def requestDataReachesTheAction(): Unit = serve(controller { c =>
    c.post("/data") { implicit request =>
      c.render.plain(Seq(request.method, request.url, c.params("k", "-"), c.params("f", "-"), request.query("f", "-"),
        request.form("k", "-"), request.headers.get("x-custom").getOrElse("-")).mkString(","))
    }
    c.put("/data") { implicit request => c.render.plain(request.method + " " + c.params("f", "-") + " " + request.queryParams("k")) }
  }) {
    // For k, params gives the query value over the form's. f is only in the form, so query(f)
    // gives -. The header matches in lower case, and the url has no query string and assumes port
    // 18080.
    assertEquals("POST,http://localhost:18080/data,query,form,-,formK,yes",
      send("POST", "/data?k=query", "k=formK&f=form", Map("Content-Type" -> "application/x-www-form-urlencoded", "X-Custom" -> "yes")).body)
    // Under PUT the form field f does not reach params. queryParams keeps both k values in order,
    // with + decoded as a space.
    assertEquals("PUT - Vector(a, b c)", send("PUT", "/data?k=a&k=b+c", "f=form", Map("Content-Type" -> "application/x-www-form-urlencoded")).body)
  }

  @Test def respondToPicksWhatTheClientAccepts(): Unit = serve(controller { c =>
    c.get("/doc", Seq("json")) { implicit request =>
      c.respondTo {
        case ContentType.Html() => c.render.html("<p>doc</p>")
        case ContentType.Json() => c.render.json(Map("doc" -> 1))
        case ContentType.All() => c.render.plain("any")
      }
    }
    c.get("/json") { implicit request => c.respondTo { case ContentType.Json() => c.render.json(Seq(1)) } }
    c.errorHandler(request => {
      case _: UnsupportedMediaType => c.render.plain("unsupported").status(415)
      case ex => c.render.plain(ex.toString).status(500)
    })
  }) {
    assertEquals("<p>doc</p>", get("/doc", "Accept" -> "text/html").body)
    // q=0.5 ranks HTML below JSON.
    assertEquals("""{"doc":1}""", get("/doc", "Accept" -> "text/html;q=0.5, application/json").body)
    // Only the JSON case exists, so it is picked even though HTML comes first.
    assertEquals("[1]", get("/json", "Accept" -> "text/html, application/json").body)
    // The .json extension wins over the Accept header.
    assertEquals("""{"doc":1}""", get("/doc.json", "Accept" -> "text/html").body)
    // An empty q value does not drop HTML, which wins as the first type.
    assertEquals("<p>doc</p>", get("/doc", "Accept" -> "text/html;q=, application/json").body)
    // No case fits, so the failure arrives as UnsupportedMediaType, which the handler answers with
    // 415.
    assertEquals((415, "unsupported"), statusAndBody(get("/json", "Accept" -> "text/html")))
  }

  @Test def responsesCarryTheirBodiesTypesAndHeaders(): Unit = serve(controller { c =>
    c.get("/plain") { request => c.render.plain("p") }
    c.get("/html") { request => c.render.html("<b>h</b>") }
    c.get("/xml") { request => c.render.xml("<a>x</a>") }
    c.get("/json") { request => c.render.json(Map("a" -> Seq(1, 2))) }
    c.get("/raw") { request => c.render.raw("raw".getBytes).contentType("application/octet-stream").header("X-Extra", "1") }
    c.get("/stream") { request => c.render.stream(new ByteArrayInputStream(("s" * 20000).getBytes)).status(201) }
    c.get("/redirect") { request => c.redirect("/plain") }
  }) {
    for ((path, body, contentType) <- Seq(("/plain", "p", "text/plain"), ("/html", "<b>h</b>", "text/html"),
      ("/xml", "<a>x</a>", "text/xml"), ("/json", """{"a":[1,2]}""", "application/json"), ("/raw", "raw", "application/octet-stream"))) {
      val response = get(path)
      // Each body is ASCII, so its Content-Length equals its character count.
      assertEquals((200, body, contentType, body.length.toString), (response.statusCode, response.body,
        header(response, "Content-Type"), header(response, "Content-Length")))
    }
    assertEquals("1", header(get("/raw"), "X-Extra"))
    // A stream body keeps its 201 status and arrives whole.
    assertEquals((201, "s" * 20000), statusAndBody(get("/stream")))
    val redirect = get("/redirect")
    // redirect answers 303 with the target in Location.
    assertEquals((303, "/plain"), (redirect.statusCode, header(redirect, "Location")))
  }

  @Test def securityRunsTheActionOnlyWithAToken(): Unit = serve(new ServletController with Security[String] {
    def token()(implicit request: Request): Option[String] = request.headers.get("X-Token")
    // withAuth calls this when token gives None, which here happens when X-Token is missing.
    def onUnauthorized(request: Request): Response = render.plain("who are you").status(401)
    get("/secret")(withAuth(request => user => render.plain("hello " + user)))
  }) {
    assertEquals("hello ann", get("/secret", "X-Token" -> "ann").body)
    assertEquals((401, "who are you"), statusAndBody(get("/secret")))
  }

  @Test def formValidationCollectsEveryFieldError(): Unit = serve(controller { c =>
    // |@| runs every validator and gathers all failures instead of stopping at the first, and
    // ignored(1) yields 1.
    c.post("/person") { implicit request =>
      (number("age", "Age from 0 to 150", a => a >= 0 && a <= 150) |@| nonEmptyText("name") |@| optional(double("height")) |@| ignored(1)) {
        (age, name, height, one) => s"$name $age $height $one"
      }.fold(errors => c.render.plain(errors.toMappedFields.toSeq.sortBy(_._1).map(_._2).mkString(",")).status(400), c.render.plain(_))
    }
  }) {
    assertEquals("ann 30 Some(1.7) 1", postForm("/person", "age=30&name=ann&height=1.7").body)
    assertEquals("ann 30 None 1", postForm("/person", "age=30&name=ann").body)
    // age fails its range check, and name is + decoded to a space, which nonEmptyText refuses as
    // Required. The errors come sorted by field.
    assertEquals((400, "FormFieldError(age,300,Age from 0 to 150),FormFieldError(name, ,Required)"), statusAndBody(postForm("/person", "age=300&name=+")))
  }

  @Test def contentTypeByFileName(): Unit = serve(controller { c =>
    c.get("/type/:file") { implicit request => c.render.plain(c.getContentType(c.route("file", ""))) }
  }) {
    // The servlet context maps the .css name to text/css.
    assertEquals("text/css", get("/type/style.css").body)
  }
}
