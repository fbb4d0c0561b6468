/*
 * Adds Option-returning numeric parsers to String through an implicit class, turning each parse
 * failure into None.
 */
package org.selmeza.implicits

object Numeric {

  implicit class StringConversion(n: String) {
    def toIntOption: Option[Int] = try {
      Some(n.toInt)
    } catch {
      // Any Throwable is caught, so "3000000000" gives None because it overflows Int.
      case _: Throwable => None
    }

    def toLongOption: Option[Long] = try {
      Some(n.toLong)
    } catch {
      case _: Throwable => None
    }

    def toBigDecimalOption: Option[BigDecimal] = try {
      Some(BigDecimal(n))
    } catch {
      case _: Throwable => None
    }

    def toDoubleOption: Option[Double] = try {
      Some(n.toDouble)
    } catch {
      case _: Throwable => None
    }
  }

}
