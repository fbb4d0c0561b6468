/*
 * Route node printed like RouteParameter: its name and action presence, then one line per entry
 * noting whether the value has an action.
 */
package org.selmeza

case class RouteSegment(override val name: String, override val action: Option[Request => Response]) extends Route {
  override def toString(): String =
    s"RouteSegment($name, ${action.map(_ => s"Some(action)").getOrElse("None")})\n${
      map { case (k, v) => s"Key - $k and${v.action.map(_ => " value has action").getOrElse(" value has no action")}" }.mkString("\n")
    }"
}
