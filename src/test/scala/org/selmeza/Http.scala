/*
 * Test client helpers. serve starts a ServletApp on Config.appPort and runs a block against it,
 * send issues real HTTP/1.1 requests, and the rest wrap send or read a response.
 */
package org.selmeza

import java.net.{CookieManager, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers

/** Runs an app on cognition.port and sends it real HTTP requests */
object Http {
  def serve[A](app: ServletApp)(body: => A): A = {
    val server = app.start()
    // finally stops the server even when an assertion in body throws, which frees the port for the
    // next test.
    try body finally server.stop()
  }

  def serve[A](controllers: Controller*)(body: => A): A = serve(new ServletApp(controllers))(body)

  /** Sends a request, keeping cookies in the jar when one is given */
  def send(method: String, path: String, body: String = "", headers: Map[String, String] = Map(),
           jar: CookieManager = new CookieManager): HttpResponse[String] = {
    val request = HttpRequest.newBuilder(URI.create(s"http://localhost:${Config.appPort}$path"))
      .method(method, if (body.isEmpty) BodyPublishers.noBody else BodyPublishers.ofString(body))
    headers.foreach { case (k, v) => request.header(k, v) }
    // Each call gets a fresh jar by default, so cookies only travel between calls that share one.
    HttpClient.newBuilder.version(HttpClient.Version.HTTP_1_1).cookieHandler(jar).build.send(request.build, BodyHandlers.ofString)
  }

  def get(path: String, headers: (String, String)*): HttpResponse[String] = send("GET", path, headers = headers.toMap)

  def postForm(path: String, form: String, jar: CookieManager = new CookieManager): HttpResponse[String] =
    send("POST", path, form, Map("Content-Type" -> "application/x-www-form-urlencoded"), jar)

  def statusAndBody(response: HttpResponse[String]): (Int, String) = (response.statusCode, response.body)

  /**
   * Gives null for an absent header, so assertions can compare it directly.
   */
  def header(response: HttpResponse[_], name: String): String = response.headers.firstValue(name).orElse(null)
}
