/*
 * Builds form-field validators over a Request's parameters, each returning a scalaz ValidationNel
 * so results can be combined and errors gathered. The public numeric and text validators are thin
 * overloads. They delegate, through private helper chains, to a four-argument core. The core
 * fetches the parameter, parses or checks it and applies an optional caller predicate. Any failure
 * yields one FormFieldError holding the raw value, or an empty string, and a message. An implicit
 * extension turns a gathered error list into a map keyed by field name.
 */
package org.selmeza

import org.selmeza.implicits.Numeric.StringConversion

import scala.collection.mutable
import scalaz.{NonEmptyList, ValidationNel}
import scalaz.Scalaz._

package object validation {

  /**
   * Always succeeds with the given value without reading the request, so a value not taken from
   * the form can sit in the same validation chain.
   */
  def ignored[T](t: T)(implicit request: Request): ValidationNel[FormFieldError, T] = t.success

  // A failed validation is turned into a successful None
  def optional[T](v: ValidationNel[FormFieldError, T]): ValidationNel[FormFieldError, Option[T]] =
    // On success the inner validation is returned, and getOrElse supplies None only on failure; a
    // successful null also becomes None, since Option(null) is None.
    v.map(Option(_).success).getOrElse(None.success)

  def number(field: String)(implicit request: Request): ValidationNel[FormFieldError, Int] =
    validateNumber(field, _.toIntOption)

  def number(field: String, customErrorMessage: String)(implicit request: Request): ValidationNel[FormFieldError, Int] =
    validateNumber(field, customErrorMessage, _.toIntOption)

  /**
   * The predicate runs only after parsing succeeds, e.g. number("age", "Too young", _ >= 18) with
   * age=15 fails with value "15" and message "Too young".
   */
  def number(field: String, customErrorMessage: String, f: Int => Boolean)(implicit request: Request): ValidationNel[FormFieldError, Int] =
    validateNumber(field, customErrorMessage, _.toIntOption, f)

  def long(field: String)(implicit request: Request): ValidationNel[FormFieldError, Long] =
    validateNumber(field, _.toLongOption)

  def long(field: String, customErrorMessage: String)(implicit request: Request): ValidationNel[FormFieldError, Long] =
    validateNumber(field, customErrorMessage, _.toLongOption)

  def long(field: String, customErrorMessage: String, f: Long => Boolean)(implicit request: Request): ValidationNel[FormFieldError, Long] =
    validateNumber(field, customErrorMessage, _.toLongOption, f)

  def double(field: String)(implicit request: Request): ValidationNel[FormFieldError, Double] =
    validateNumber(field, _.toDoubleOption)

  def double(field: String, customErrorMessage: String)(implicit request: Request): ValidationNel[FormFieldError, Double] =
    validateNumber(field, customErrorMessage, _.toDoubleOption)

  def double(field: String, customErrorMessage: String, f: Double => Boolean)(implicit request: Request): ValidationNel[FormFieldError, Double] =
    validateNumber(field, customErrorMessage, _.toDoubleOption, f)

  def decimal(field: String)(implicit request: Request): ValidationNel[FormFieldError, BigDecimal] =
    validateNumber(field, _.toBigDecimalOption)

  def decimal(field: String, customErrorMessage: String)(implicit request: Request): ValidationNel[FormFieldError, BigDecimal] =
    validateNumber(field, customErrorMessage, _.toBigDecimalOption)

  def decimal(field: String, customErrorMessage: String, f: BigDecimal => Boolean)(implicit request: Request): ValidationNel[FormFieldError, BigDecimal] =
    validateNumber(field, customErrorMessage, _.toBigDecimalOption, f)

  def nonEmptyText(field: String)(implicit request: Request): ValidationNel[FormFieldError, String] =
    // Trimming is used only for the check: " a " passes and is returned untrimmed, while "   "
    // fails with "Required".
    validateString(field, _.trim.size > 0)

  def nonEmptyText(field: String, customErrorMessage: String)(implicit request: Request): ValidationNel[FormFieldError, String] =
    validateString(field, customErrorMessage, _.trim.size > 0)

  def nonEmptyText(field: String, customErrorMessage: String, f: String => Boolean)(implicit request: Request): ValidationNel[FormFieldError, String] =
    validateString(field, customErrorMessage, _.trim.size > 0, f)

  def text(field: String)(implicit request: Request): ValidationNel[FormFieldError, String] =
    // Only a missing parameter fails here; an empty string passes.
    validateString(field, _ => true)

  def text(field: String, customErrorMessage: String)(implicit request: Request): ValidationNel[FormFieldError, String] =
    validateString(field, customErrorMessage, _ => true)

  def text(field: String, customErrorMessage: String, f: String => Boolean)(implicit request: Request): ValidationNel[FormFieldError, String] =
    validateString(field, customErrorMessage, _ => true, f)

  private[this] def validateNumber[T](field: String, f: String => Option[T])(implicit request: Request): ValidationNel[FormFieldError, T] =
    validateNumber(field, "Number required", f)

  private[this] def validateNumber[T](field: String, customErrorMessage: String, f: String => Option[T])(implicit request: Request): ValidationNel[FormFieldError, T] =
    validateNumber(field, customErrorMessage, f, (_: T) => true)

  /**
   * A missing parameter, a parser returning None and a false predicate all reach getOrElse and
   * give the same single error. The value is re-read with an empty default, so a missing field
   * reports "". For example, "12a" given to number yields FormFieldError(field, "12a", "Number
   * required").
   */
  private[this] def validateNumber[T](field: String, customErrorMessage: String, f: String => Option[T], g: T => Boolean)(implicit request: Request): ValidationNel[FormFieldError, T] =
    request
      .params(field)
      .map(f)
      .flatten
      .filter(g)
      .map(_.success)
      .getOrElse(FormFieldError(field, request.params(field, ""), customErrorMessage).failureNel)

  private[this] def validateString(field: String, f: String => Boolean)(implicit request: Request): ValidationNel[FormFieldError, String] =
    validateString(field, "Required", f)

  private[this] def validateString(field: String, customErrorMessage: String, f: String => Boolean)(implicit request: Request): ValidationNel[FormFieldError, String] =
    validateString(field, customErrorMessage, f, _ => true)

  /**
   * f is the base check chosen by the public validator and g is the caller's extra predicate; both
   * must hold.
   */
  private[this] def validateString(field: String, customErrorMessage: String, f: String => Boolean, g: String => Boolean)(implicit request: Request): ValidationNel[FormFieldError, String] =
    request
      .params(field)
      .filter(f)
      .filter(g)
      .map(_.success)
      .getOrElse(FormFieldError(field, request.params(field, ""), customErrorMessage).failureNel)

  implicit class FormFieldErrorExtension(errors: NonEmptyList[FormFieldError]) {
    def toMappedFields: Map[String, FormFieldError] = {
      val hash = mutable.HashMap[String, FormFieldError]()
      // Errors are inserted in list order, so when one field has several errors only the last one
      // stays in the map.
      errors.foreach(error => hash += error.name -> error)
      hash.toMap[String, FormFieldError]
    }
  }
}
