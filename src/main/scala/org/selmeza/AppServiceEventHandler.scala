/*
 * Declares optional lifecycle hooks for dispatching a request subtype, for subclasses to override.
 */
package org.selmeza

abstract class AppServiceEventHandler[T <: Request,U <: Response] extends EventHandler {
  /**
   * Each hook stays null unless overridden.
   */
  val onDispatchStart: T ⇒ Unit = null
  val onErrorDispatch: (T,Throwable) ⇒ Unit = null
  val onNotFoundDispatch: T ⇒ Unit = null
  val onRequestStart: T ⇒ Unit = null
  val onDispatchEnd: T ⇒ Unit = null

  val globalDispatch: T ⇒ Option[Response] = null
}
