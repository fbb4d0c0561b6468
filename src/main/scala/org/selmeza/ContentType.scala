package org.selmeza

/**
 * The kinds of body a client can ask for, one for each body type a Response knows, and All for
 * any of them.
 */
sealed trait ContentType

object ContentType {
  case class Json() extends ContentType
  case class Html() extends ContentType
  case class Plain() extends ContentType
  case class Xml() extends ContentType
  case class All() extends ContentType

  /**
   * The kind for a mime type, white space around it ignored, or None for any other mime type.
   */
  def apply(mime: String): Option[ContentType] = mime.trim match {
    case Response.TYPE_JSON => Some(Json())
    case Response.TYPE_HTML => Some(Html())
    case Response.TYPE_PLAIN => Some(Plain())
    case Response.TYPE_XML => Some(Xml())
    case "*/*" => Some(All())
    case _ => None
  }
}
