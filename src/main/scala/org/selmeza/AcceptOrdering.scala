package org.selmeza

// Orders Accept header entries by descending quality weight ("q=" parameter).
object AcceptOrdering extends Ordering[String] {
  // Missing or unparsable weights count as 1.
  def getWeight(str: String): Double = {
    val parts = str.split(";")
    if (parts.length < 2)
      1
    else
      try {
        // Only the first parameter is read, so "a;level=1;q=0.5" weighs 1.
        parts(1).split("q=").last.toFloat
      } catch {
        case _: NumberFormatException | _: NoSuchElementException => 1
      }
  }
  def compare(a: String, b: String) =
    // Arguments are swapped so higher weights sort first.
    getWeight(b) compare getWeight(a)
}
