/*
 * Route node whose text form gives its name, whether it has an action, and, per entry, whether
 * that entry's value has one.
 */
package org.selmeza

case class RouteParameter(override val name: String, override val action: Option[Request => Response]) extends Route {
  override def toString(): String =
    s"RouteParameter($name, ${action.map(_ => s"Some(action)").getOrElse("None")})\n${
      map { case (k, v) => s"Key - $k and${v.action.map(_ => " value has action").getOrElse(" value has no action")}" }.mkString("\n")
    }"
}
